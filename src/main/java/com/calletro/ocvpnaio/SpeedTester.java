/*
 * Runs a download speed test. startTest opens the requested number of connections to one host and
 * port, each with its own single-thread Netty event loop and SpeedTestHandler. All of them feed
 * one SpeedCounter, which reports progress and success to the listener. stopTest closes every
 * connection, waits for each channel and shuts its loop down.
 */
package com.calletro.ocvpnaio;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.ArrayList;
import java.util.List;

public class SpeedTester {
	List<TestConnection> connections = new ArrayList<TestConnection>();

	/**
	 * Connections from earlier calls stay in the list until stopTest, which closes them all.
	 */
	public void startTest(String host, int port, String head, int concurrency, SpeedTestService.SpeedRecorder listener) {
		SpeedCounter counter = new SpeedCounter();
		counter.listener = listener;
		for (int i = 0; i < concurrency; i++) {
			connections.add(new TestConnection(host, port, head, i, counter));
		}
	}

	public void stopTest() {
		for (TestConnection conn: connections) {
			conn.close();
		}
		connections.clear();
	}

	static class TestConnection {
		NioEventLoopGroup group;
		ChannelFuture future;

		public TestConnection(String host, final int port, final String head, final int index, final SpeedCounter counter) {
			this.group = new NioEventLoopGroup(1);
			try {
				Bootstrap bootstrap = new Bootstrap();
				bootstrap.group(group);
				bootstrap.channel(NioSocketChannel.class);
				bootstrap.handler(new ChannelInitializer() {
					@Override
					protected void initChannel(Channel ch) throws Exception {
						addHandlers((SocketChannel) ch);
					}

					protected void addHandlers(SocketChannel ch) throws Exception {
						ch.pipeline().addLast(new SpeedTestHandler(index, counter, TestConnection.this));
					}
				});
				// Connecting is asynchronous; the constructor returns before the socket is open.
				future = bootstrap.connect(host, port);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void close() {
			try {
				future.channel().close();
				// Waits until the channel is fully closed before the event loop group is shut down
				// in finally.
				future.channel().closeFuture().sync();

			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				group.shutdownGracefully();
			}
		}
	}

	public static class SpeedCounter {
		/**
		 * -1 means no header has been seen yet. addBytes must not run before a real total is set,
		 * since any count is at least -1 and would end the test at once.
		 */
		public Long expectedBytes = -1L;
		public long receivedBytes = 0L;
		public long startTime = System.currentTimeMillis();
		public boolean finished = false;
		public SpeedTestService.SpeedRecorder listener;
		public float speed;
		long createdTime = System.currentTimeMillis();

		// Synchronized: every connection adds to this counter from its own event loop thread.
		public synchronized void addBytes(int readableBytes) {
			receivedBytes += readableBytes;
			// Bytes per millisecond since the counter was created; for example, 500000 bytes after
			// 2000 ms gives 250.0.
			speed = receivedBytes * 1.0f / (System.currentTimeMillis() - startTime);
			listener.onProgress(receivedBytes, expectedBytes);
			if (receivedBytes >= expectedBytes) {
				finished = true;
				listener.onSuccess();
			}
		}

		public synchronized void setExpectedBytes(Long l) {
			if (expectedBytes < 0) {
				this.expectedBytes = l;
			}
		}
	}
}
