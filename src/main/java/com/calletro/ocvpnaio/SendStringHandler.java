/*
 * Netty handler that writes its payload as UTF-8 once the connection becomes active. It discards
 * and releases anything the peer sends, and on any exception it prints the trace and closes the
 * channel.
 */
package com.calletro.ocvpnaio;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

public class SendStringHandler extends ChannelInboundHandlerAdapter {
	String payload;

	public SendStringHandler(String payload) {
		this.payload = payload;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		// Nothing is read from the reply; releasing it keeps the reference-counted message from
		// leaking.
		ReferenceCountUtil.release(msg);
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
        ByteBuf out=Unpooled.buffer();
        out.writeBytes(payload.getBytes(org.apache.commons.io.Charsets.UTF_8));
        ctx.writeAndFlush(out);
        out.clear();
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
		ctx.flush();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();
	}
}
