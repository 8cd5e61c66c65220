/*
 * Counts bytes arriving on one speed-test connection into a counter shared by all connections of
 * the test. It closes its connection once the counter reports the test finished, whether this
 * connection or another reached the total.
 */
package com.calletro.ocvpnaio;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

public class SpeedTestHandler extends ChannelInboundHandlerAdapter {
	SpeedTester.SpeedCounter counter;
	Long startMarker = null;
	Long headerValue = null;
	SpeedTester.TestConnection connection;
	int index;
	boolean closed = false;

	public SpeedTestHandler(int index, SpeedTester.SpeedCounter counter, SpeedTester.TestConnection connection) {
		this.index = index;
		this.counter = counter;
		this.connection = connection;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		try {
			// Another connection may already have finished the test; this one then closes without
			// counting.
			if (counter.finished) {
				closeConnection();
				return;
			}
			if (msg instanceof ByteBuf) {
				ByteBuf buf = (ByteBuf)msg;
				// The first eight bytes carry the total number of bytes to expect
				if (headerValue == null) {
					// Requires the first buffer to hold at least eight readable bytes. The header
					// itself is not added to the count.
					headerValue = buf.readLong();
					counter.setExpectedBytes(headerValue);
				}
				counter.addBytes(buf.readableBytes());
				if (counter.finished) {
					closeConnection();
				}
			}
		} finally {
			// This handler is the last in the pipeline, so it releases every buffer it reads.
			ReferenceCountUtil.release(msg);
		}
	}

	public void closeConnection() {
		// Makes repeated calls harmless, since every read after the test finishes lands here
		// again.
		if (closed) {
			return;
		}
		connection.close();
		closed = true;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		Log.d("ClientHandler", "err: " + cause.getMessage());
		cause.printStackTrace();
	}
}
