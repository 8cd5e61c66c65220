/*
 * Opens one TCP connection per message on a private one-thread event loop, then tears everything
 * down.
 */
package com.calletro.ocvpnaio;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * Sends one usage log message over TCP: connects, writes the text, closes.
 */
public class SpeakSender {

    public static void send(String host, int port, final String text) throws InterruptedException {
        // One thread is enough for a single connection; the group is created per call and shut
        // down in finally even when connect fails.
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(group);
            bootstrap.channel(NioSocketChannel.class);
            bootstrap.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) {
                    ch.pipeline().addLast(new SendStringHandler(text));
                }
            });
            // sync blocks until connected and rethrows a connect failure; an interrupt reaches the
            // caller as InterruptedException.
            Channel channel = bootstrap.connect(host, port).sync().channel();
            // channelActive has written the text by the time this close runs on the event loop.
            channel.close().sync();
        } finally {
            group.shutdownGracefully();
        }
    }
}
