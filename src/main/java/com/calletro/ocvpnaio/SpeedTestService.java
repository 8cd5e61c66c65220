/*
 * Measures each server in AioConfig.servers for download speed, TCP connect time and reach rate,
 * and shows the progress on that server's list row. onStartCommand loads the settings, builds a
 * UiHandler on the main thread and starts two chains that run side by side. pingNext pings one
 * server per AsyncTask. runSingle starts one speed task per server, with a deadline of
 * delaySeconds. Both chains walk from startIndex, wrap modulo the list size, and move on only when
 * the previous server finishes or times out. Background work reaches the views only through
 * UiHandler messages, and the close broadcast sets stopped so both chains end at their next step.
 */
package com.calletro.ocvpnaio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.azoedream.via.org.full.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class SpeedTestService extends Service
{

	/**
	 * Turns status codes into view changes on the main thread. The hundreds digit picks the column
	 * (1 speed, 2 ping, 3 stable) and the units digit picks the phase (1 start, 2 progress, 3
	 * finished). For example, 203 shows the ping value and hides its bar, and 102 sets the speed
	 * bar's percentage from the "prog" extra.
	 */
	public static class UiHandler extends Handler
	{
		AioActivity activity;
		SpeedTestService service;

		public UiHandler(AioActivity activity, SpeedTestService service)
		{
			this.activity = activity;
			this.service = service;
		}

		@Override
		public void handleMessage(Message message)
		{
			ProgressBar bar;
			TextView view;
			int idx = message.getData().getInt("idx");
			if (message.what < 200)
			{
				bar = (ProgressBar) this.activity.serverAdapter.findViewInItem(idx, R.id.speedProgressBar);
				view = (TextView) this.activity.serverAdapter.findViewInItem(idx, R.id.speedValue);
			}
			else if (message.what < 300)
			{
				bar = (ProgressBar) this.activity.serverAdapter.findViewInItem(idx, R.id.pingProgressBar);
				view = (TextView) this.activity.serverAdapter.findViewInItem(idx, R.id.pingValue);
			}
			else
			{
				bar = (ProgressBar) this.activity.serverAdapter.findViewInItem(idx, R.id.stableProgressBar);
				view = (TextView) this.activity.serverAdapter.findViewInItem(idx, R.id.stableValue);
			}

			if (message.what % 100 == 1)
			{

				bar.setIndeterminate(true);

				show(bar);
				hide(view);

			}
			else if (message.what % 100 == 2)
			{

				bar.setIndeterminate(false);
				bar.setProgress(message.getData().getInt("prog"));

			}
			else if (message.what % 100 == 3)
			{

				// The "idx" extra must be a valid index into AioConfig.servers. The background
				// work already stored the server's speed or ping before posting, so this branch
				// only redraws.
				ShadowSocksServer server = AioConfig.servers.get(idx);

				if (message.what / 100 == 1)
				{
					server.updateSpeedDisplay(view);

					// The done flags are set only after a stop, one per column, so checkAllDone
					// can tell a stopped run from a normal end.
					if (this.service.stopped)
					{
						this.service.speedDone = true;
					}

				}
				else if (message.what / 100 == 2)
				{
					server.updatePingDisplay(view);

					if (this.service.stopped)
					{
						this.service.pingDone = true;
					}

				}
				else if (message.what / 100 == 3)
				{
					server.updateStableDisplay(view);

					if (this.service.stopped)
					{
						this.service.stableDone = true;
					}

				}

				show(view);
				hide(bar);

				// Every finished-phase message gives checkAllDone a chance to end the service.
				service.checkAllDone();

			}

		}

		/**
		 * postStatus and postStart build the same message, carrying only the row index.
		 */
		public void postStatus(int idx, int what)
		{
			Message message = new Message();
			message.what = what;
			Bundle bundle = new Bundle();
			bundle.putInt("idx", idx);
			message.setData(bundle);

			sendMessage(message);
		}

		public void postStart(int idx, int what)
		{
			Message message = new Message();
			message.what = what;
			Bundle bundle = new Bundle();
			bundle.putInt("idx", idx);
			message.setData(bundle);

			sendMessage(message);
		}

		/**
		 * Adds the percentage under "prog", which the units-digit-2 branch reads back.
		 */
		public void postProgress(int idx, int what, int prog)
		{
			Message message = new Message();
			message.what = what;
			Bundle bundle = new Bundle();
			bundle.putInt("idx", idx);
			bundle.putInt("prog", prog);
			message.setData(bundle);

			sendMessage(message);
		}

		static void hide(View view)
		{
			view.setVisibility(View.GONE);
		}

		static void show(View view)
		{
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives progress and the outcome from a speed task; each of the three testers uses
	 * SpeedRecorder as its implementation.
	 */
	public abstract class SpeedCallback
	{
		abstract void onFail();

		abstract void onProgress(long current, long total);

		abstract void setup(SpeedTestMethod tester, SpeedResult result, int idx);

		abstract void onCancel();
	}

	public abstract class SpeedTask
	{
		abstract void run();
	}

	/**
	 * A speed-test transport. attach must run before createTask, because the tasks use the socket,
	 * client or loader it sets up. cancel aborts the running task and has the recorder report what
	 * it measured.
	 */
	public abstract class SpeedTestMethod
	{
		abstract SpeedTask createTask(SpeedTestMethod tester, String target, SpeedResult result, Integer idx);

		abstract void attach(Context c);

		abstract void cancel();

		abstract Context getContext();

	}

	/**
	 * Holds the bytes and milliseconds gathered for one server. totalTime starts at 1, so getSpeed
	 * stays finite when no time is added, and the speed is in bytes per millisecond. Example:
	 * 3,058,560 bytes after 3000 ms gives 3,058,560 / 3001 ≈ 1019.
	 */
	static class SpeedResult
	{
		boolean finished = false;
		Long startTime;
		long totalTime = 1;
		long bytes;

		double getSpeed()
		{
			return bytes * 1.0 / totalTime;
		}
	}

	/**
	 * Sends a request datagram to port 27018 of the host and counts replies until testBytes have
	 * arrived.
	 */
	public class UdpSpeedTester extends SpeedTestMethod
	{
		DatagramSocket socket;
		SpeedRecorder task;
		Context context;
		SpeedTestService service;

		byte[] sendBuffer;
		byte[] receiveBuffer;

		protected UdpSpeedTester()
		{
		}

		@Override
		void cancel()
		{
			if (task != null)
			{
				task.onCancel();
				task = null;
			}
		}

		@Override
		SpeedTask createTask(final SpeedTestMethod tester, final String host, final SpeedResult result, final Integer idx)
		{
			return (new SpeedTask()
			{
				class UdpPingTask extends AsyncTask<String, Void, String>
				{
					@Override
					protected String doInBackground(String... params)
					{
						return pingUdp(params);
					}

					protected String pingUdp(String... params)
					{
						// Created through the service so its callbacks reach the service's handler
						// and state.
						SpeedTestService.SpeedRecorder recorder = service.new SpeedRecorder();
						recorder.setup(tester, result, idx);

						try
						{
							// 根据主机名称获取地址
							InetSocketAddress remote = new InetSocketAddress(host, 27018);
							DatagramPacket request = new DatagramPacket(sendBuffer, sendBuffer.length, remote);
							boolean more = true;
							long bytesRead = 0;

							// Stored before the loop so cancel can report the partial count while
							// replies are still arriving.
							task = recorder;

							// 读取数据
							while (more)
							{
								Log.d("==SpeedTest==", "socket now read " + bytesRead);

								socket.send(request);

								DatagramPacket response = new DatagramPacket(receiveBuffer, receiveBuffer.length);
								socket.receive(response);

								Log.d("==SpeedTest==", "socket receive " + response.getData().length);
								// Each reply adds the full receive buffer length, so reaching
								// testBytes takes about testBytes / receiveBuffer.length round
								// trips.
								bytesRead += response.getData().length;

								recorder.onProgress(bytesRead, testBytes);
								more = bytesRead < testBytes;

								if (!more)
								{
									Log.d("==SpeedTest==", "socket no more " + bytesRead);
									recorder.onSuccess();

								}
							}
						}
						catch (SocketException e)
						{
							e.printStackTrace();
						}
						catch (UnknownHostException e)
						{
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}

						return null;
					}

				}

				@Override
				void run()
				{
					new UdpPingTask().execute("");
				}

			});

		}

		@Override
		void attach(Context c)
		{
			context = c;

			// Sets the first byte of the outgoing request, so sendBuffer must already be allocated
			// when attach runs.
			sendBuffer[0] = 1;

			try
			{
				// 创建套接字
				socket = new DatagramSocket();
			}
			catch (SocketException e)
			{
				e.printStackTrace();
			}

		}

		@Override
		Context getContext()
		{
			return context;
		}

	}

	/**
	 * Hands the transfer to a SpeedTester client with the host, AioConfig.speedTestPort and
	 * threadCount, and passes the recorder as its callback.
	 */
	public class VpnSpeedTester extends SpeedTestMethod
	{
		SpeedTester client;
		SpeedRecorder task;
		Context context;

		@Override
		void cancel()
		{
			if (task != null)
			{
				task.onCancel();
			}

			// After the recorder has reported, stopping the client ends the transfer for this
			// server.
			if (client != null)
			{
				client.stopTest();
			}
		}

		@Override
		SpeedTask createTask(final SpeedTestMethod tester, final String host, final SpeedResult result, final Integer idx)
		{
			return (new SpeedTask()
			{
				@Override
				void run()
				{
					SpeedRecorder recorder = new SpeedRecorder();
					recorder.setup(tester, result, idx);

					client.startTest(host, AioConfig.speedTestPort, "", threadCount, recorder);
					task = recorder;
				}

			});
		}

		@Override
		void attach(Context c)
		{
			client = new SpeedTester();
			context = c;
		}

		@Override
		Context getContext()
		{
			return context;
		}

	}

	/**
	 * Downloads the test file into memory with Ion, feeds progress to the recorder, and calls
	 * onSuccess or onFail when the future completes.
	 */
	public class HttpSpeedTester extends SpeedTestMethod
	{

		com.koushikdutta.ion.builder.LoadBuilder<com.koushikdutta.ion.builder.Builders.Any.B> loader;
		SpeedRecorder task;
		com.koushikdutta.async.future.Future<ByteArrayOutputStream> request;
		Context context;

		@Override
		void cancel()
		{
			if (task != null)
			{
				task.onCancel();
				task = null;
			}

			if (request != null)
			{
				request.cancel(true);
				request = null;
			}
		}

		@Override
		SpeedTask createTask(final SpeedTestMethod tester, final String url, final SpeedResult result, final Integer idx)
		{
			return new SpeedTask()
			{
				@Override
				void run()
				{
					final SpeedRecorder recorder = new SpeedRecorder();

					recorder.setup(tester, result, idx);

					com.koushikdutta.ion.builder.Builders.Any.B downloadRequest = null;

					// The branches differ only in the extra noCache() call taken when bypassing the ISP.
					// Both report progress to the same recorder.
					if (AppConfig.instance.isSpeedTestBypassIsp())
					{
						downloadRequest = loader.load(url).noCache().progress(new com.koushikdutta.ion.ProgressCallback()
						{
							@Override
							public void onProgress(long current, long total)
							{
								recorder.onProgress(current, total);
							}
						});
					}
					else
					{
						downloadRequest = loader.load(url).progress(new com.koushikdutta.ion.ProgressCallback()
						{
							@Override
							public void onProgress(long current, long total)
							{
								recorder.onProgress(current, total);
							}
						});
					}

					// The body is written to an in-memory stream that nothing reads; only the byte
					// counts from the progress callback are used.
					com.koushikdutta.async.future.Future<ByteArrayOutputStream> toMemory = downloadRequest.write(new ByteArrayOutputStream())
							.setCallback(new com.koushikdutta.async.future.FutureCallback<ByteArrayOutputStream>()
					{
						@Override
						public void onCompleted(Exception e, ByteArrayOutputStream stream)
						{
							if (e != null)
							{
								recorder.onFail();
							}
							else
							{
								recorder.onSuccess();
							}
						}
					});

					// Kept so cancel can abort the download and report the partial result.
					task = recorder;
					request = toMemory;
				}
			};

		}

		@Override
		void attach(Context c)
		{
			context = c;
			// The Ion builder is bound to the context once and reused for every server.
			loader = com.koushikdutta.ion.Ion.with(context);
		}

		@Override
		Context getContext()
		{
			return context;
		}

	}

	private static final int[] pingCounts =
	{ 3, 5, 8, 10 };

	private static final int[] delayTable =
	{ 3, 5, 8, 10 };

	static int pingCount = 1;

	UiHandler handler;

	BroadcastReceiver receiver;

	/**
	 * Per-row flag checked by both the deadline and onSuccess, so whichever comes first reports
	 * the server and the other does nothing. Every index must be filled by prepareTester before
	 * isDone unboxes it.
	 */
	Map<Integer, Boolean> serverDone = new HashMap<Integer, Boolean>();

	static int retryCount;

	/**
	 * Cursors of the ping and speed chains. They run from startIndex up to startIndex +
	 * servers.size() and are taken modulo the size, so with 4 servers and startIndex 2 the rows go
	 * 2, 3, 0, 1.
	 */
	static int pingIndex;
	static int currentIndex;

	static int delaySeconds = 1;
	static int threadCount = 5;

	/**
	 * Set when each chain passes its last server; checkAllDone ends the service only once both are
	 * set.
	 */
	boolean speedFinished = false;
	boolean pingFinished = false;
	boolean stopped = false;

	private boolean speedDone;
	private boolean pingDone;
	private boolean stableDone;

	/**
	 * Byte target for the UDP reply loop.
	 */
	final long testBytes = 3058560L;

	int startIndex = 0;

	/**
	 * The accuracy level indexes both tables, so it must be 0 to 3. For example, level 2 gives 8
	 * pings per server and an 8 second speed deadline.
	 */
	public static void loadSettings()
	{
		int level = AppConfig.instance.getSpeedTestAccu();

		pingCount = pingCounts[level];
		delaySeconds = delayTable[level];
		threadCount = AppConfig.instance.getSpeedTestThreads();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		loadSettings();

		startIndex = intent.getIntExtra("idxStart", 0);

		setup(AppConfig.aioActivity);

		IntentFilter filter = new IntentFilter();
		filter.addAction("ocvpnaio.close.speed");
		filter.addAction(Intent.ACTION_SHUTDOWN);

		// Either the app's close broadcast or device shutdown stops the service.
		receiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				stopReceiver();
				stopSelf();
			}
		};
		registerReceiver(receiver, filter);

		// Not restarted after the system ends it: a restart would bring no intent and no screen.
		return START_NOT_STICKY;
	}

	/**
	 * The null check means a second call does nothing, so onDestroy after a broadcast does not
	 * unregister twice. Setting stopped makes both chains stop at their next step.
	 */
	private void stopReceiver()
	{
		if (receiver != null)
		{
			stopped = true;
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onDestroy()
	{
		stopReceiver();

		super.onDestroy();
	}

	/**
	 * Runs after each finished-phase message. In a normal run the done flags stay clear, and once
	 * both chains have finished, the list is refreshed, the servers are saved and the service
	 * stops. When a stop has set all three done flags, the list is refreshed and saved without
	 * another stopSelf.
	 */
	private void checkAllDone()
	{
		if (!speedDone || !pingDone || !stableDone)
		{
			if (speedFinished && pingFinished)
			{
				Log.d("SpeedTestService", "All test finished");

				if (AppConfig.aioActivity != null)
				{
					AppConfig.aioActivity.refreshServerList();
					AppConfig.aioActivity.scrollListTo(0);
					AppConfig.aioActivity.setSpeedTestLabel(true);
				}

				// Saving is skipped for a null or empty list.
				if (AioConfig.servers != null && !AioConfig.servers.isEmpty())
				{
					AppConfig.instance.saveServers(AioConfig.servers);
				}

				stopReceiver();
				stopSelf();
			}

		}
		else
		{
			Log.d("SpeedTestService", "All test stopped");

			if (AppConfig.aioActivity != null)
			{
				AppConfig.aioActivity.refreshServerList();
				AppConfig.aioActivity.scrollListTo(0);
				AppConfig.aioActivity.setSpeedTestLabel(true);
			}

			if (AioConfig.servers != null && !AioConfig.servers.isEmpty())
			{
				AppConfig.instance.saveServers(AioConfig.servers);
			}
		}

	}

	/**
	 * The context must be an AioActivity, which the cast and the row lookups require.
	 */
	private void setup(Context context)
	{
		handler = new UiHandler((AioActivity) context, this);

		// ping and speed test
		prepareTester(context);

		startPinging();
	}

	private void startPinging()
	{
		pingIndex = startIndex;
		pingNext();
	}

	/**
	 * Starts the AsyncTask for the next ping row, or marks the ping chain finished once pingIndex
	 * has covered every server.
	 */
	private void pingNext()
	{
		if (stopped)
		{
			Log.d("SpeedTestService", "ping all servers done due to stop");
			return;
		}

		if (pingIndex < AioConfig.servers.size() + startIndex)
		{

		}
		else
		{
			// done
			Log.d("SpeedTestService", "ping all servers done");
			pingFinished = true;
			return;
		}

		// one server at a time
		AsyncTask<String, Void, Boolean> pingTask = new AsyncTask<String, Void, Boolean>()
		{
			// Captured when the task is built, so the later pingIndex increment does not change
			// which row this task reports.
			final int index = pingIndex % AioConfig.servers.size();

			@Override
			protected Boolean doInBackground(String... params)
			{
				return pingInBackground(params);
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				finishPing(result);
			}

			protected Boolean pingInBackground(String... params)
			{
				ShadowSocksServer server = AioConfig.servers.get(index);

				handler.postStart(index, 201);
				handler.postStart(index, 301);

				pingTcp(server);

				// Incremented before onPostExecute runs, so the pingNext call there already sees
				// the next row.
				pingIndex++;

				return true;
			}

			public void finishPing(Boolean result)
			{
				// The next ping starts before 303 and 203 are posted; those two messages then
				// redraw this row's stable and ping values.
				pingNext();
				
				handler.postStatus(index, 303);
				handler.postStatus(index, 203);
			}

		};
		pingTask.execute();
	}

	// ping
	private void pingTcp(ShadowSocksServer server)
	{
		// Averages the connect times of the attempts that succeed. Each attempt uses a fresh
		// socket with a one second connect timeout, to port 80 or to cnSeedPort for a CN server.
		// For example, with pingCount 5 and three successes of 40, 50 and 60 ms, ping is 50 and
		// the reach rate is 60.
		long totalTime = 0;
		int count = 0;

		for (int i = 0; i < pingCount; i++)
		{
			Socket socket = new Socket();
			try
			{
				Long startTime = System.currentTimeMillis();
				socket.setSoTimeout(1100);
				int port = 80;
				if (AppConfig.instance.isCnServer(server.address))
				{
					port = Integer.parseInt(AioConfig.cnSeedPort);
				}

				socket.connect(new InetSocketAddress(server.address, port), 1000);

				socket.close();

				// 4 ms is taken off each measured time and negative results clamp to 0, so a 3 ms
				// connect counts as 0.
				long delay = System.currentTimeMillis() - startTime - 4;
				if (delay < 0)
				{
					delay = 0;
				}

				count += 1;
				totalTime += delay;
			}
			catch (IOException e)
			{
				Log.e("SpeedTestService", String.format("pingTCP IOException %s", server.displayName));
			}
			catch (Exception e)
			{
				Log.e("SpeedTestService", String.format("pingTCP Exception %s", server.displayName));
			}
		}

		if (count == 0)
		{
			// With no successful attempt, ping is set to 999 and the reach rate to 0.
			server.ping = 999;
			server.reachRatePercentage = 0;

			Log.d("SpeedTestService", String.format("pingTCP fail s=%s ping=%dms", server.displayName, server.ping));

		}
		else
		{
			server.ping = (int) (totalTime / count);
			server.reachRatePercentage = count * 100f / pingCount;

			Log.d("SpeedTestService", String.format("pingTCP get s=%s ping=%dms send=%d received=%d rate=%s",
					server.displayName, server.ping, pingCount, count, server.reachRatePercentage));
		}

	}

	/**
	 * Marks every row as not done and picks the VPN tester when anti-obstruction is on, the HTTP
	 * tester otherwise. The tester is attached before the first runSingle.
	 */
	public void prepareTester(Context c)
	{
		currentIndex = startIndex;

		// init
		for (int i = 0; i < AioConfig.servers.size(); i++)
		{
			serverDone.put(i, false);
		}

		SpeedTestMethod tester;
		if (AppConfig.instance.isSpeedTestAntiObstruction())
		{
			tester = new VpnSpeedTester();
		}
		else
		{
			tester = new HttpSpeedTester();
		}

		tester.attach(c);

		runSingle(tester);
	}

	/**
	 * Starts the speed task for the current row and schedules its deadline. The next row is
	 * started by onSuccess or by the deadline, whichever marks the row done first.
	 */
	private void runSingle(final SpeedTestMethod tester)
	{
		Context c = tester.getContext();

		if (stopped)
		{
			tester.cancel();
			return;
		}

		if (currentIndex < AioConfig.servers.size() + startIndex)
		{

		}
		else
		{
			// done
			Log.d("SpeedTestService", "Speed test done");
			speedFinished = true;

			if (stopped)
			{
				tester.cancel();
			}

			return;
		}

		Log.d("SpeedTestService", "runSingle " + (currentIndex % AioConfig.servers.size()));

		final SpeedResult result = new SpeedResult();

		retryCount = 0;

		final Integer index = (currentIndex % AioConfig.servers.size());

		AioActivity activity = (AioActivity) c;

		// Scrolls the list so the row under test is visible before its bar starts.
		activity.scrollListTo(index);
		handler.postStart(index, 101);
		runSingleThread(tester, result, index);

		// timeout

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				if (!isDone(index))
				{
					markDone(index);

					// cancel the job
					tester.cancel();

					// timeout
					onSpeedResult(index, result);
					currentIndex++;
					runSingle(tester);

				}
			}
		}, delaySeconds * 1000);

	}

	private void markDone(int index)
	{
		serverDone.put(index, true);
	}

	/**
	 * Unboxes the map value, so prepareTester must already have put the index.
	 */
	private boolean isDone(int index)
	{
		return serverDone.get(index);
	}

	/**
	 * The HTTP tester gets the host plus the test file path as a URL. With ISP bypass, an its
	 * query carrying the current time makes each request URL different. The UDP and VPN testers
	 * take the bare host name.
	 */
	private void runSingleThread(final SpeedTestMethod tester, final SpeedResult result, final Integer index)
	{
		ShadowSocksServer server = AioConfig.servers.get(index);
		Log.d("SpeedTestService", "runSingleThread " + server.displayName);

		String baseUrl = "http://" + server.hostName + AppConfig.instance.getTestFilePath();
		final String finalUrl = AppConfig.instance.isSpeedTestBypassIsp() ? baseUrl + "?its=" + System.currentTimeMillis()
				: baseUrl;

		SpeedTask task;

		// udp does not even need the url
		if (tester instanceof UdpSpeedTester || tester instanceof VpnSpeedTester)
		{
			task = tester.createTask(tester, server.hostName, result, index);
		}
		else
		{
			task = tester.createTask(tester, finalUrl, result, index);
		}

		task.run();
	}

	/**
	 * Gathers one task's progress in progressResult. On success or cancel, it folds that progress
	 * into the shared SpeedResult and reports the row.
	 */
	public class SpeedRecorder extends SpeedCallback
	{
		int index;
		final SpeedResult progressResult = new SpeedResult();
		SpeedResult result;
		SpeedTestMethod tester;
		int lastPercent;

		/**
		 * The finished flag limits this to one run per recorder, so a cancel after success adds
		 * nothing. If no progress ever arrived, bytes are 0 and totalTime is replaced by the full
		 * deadline, so the speed comes out 0.
		 */
		void accumulate()
		{
			// 累加
			if (!progressResult.finished)
			{
				result.bytes += progressResult.bytes;

				if (progressResult.startTime != null)
				{
					result.totalTime += (System.currentTimeMillis() - progressResult.startTime);
				}
				else
				{
					result.totalTime = delaySeconds * 1000;
				}

				progressResult.finished = true;
			}

		}

		@Override
		void setup(SpeedTestMethod tester, SpeedResult result, int index)
		{
			this.result = result;
			this.index = index;
			this.tester = tester;
		}

		@Override
		void onProgress(long current, long total)
		{
			// The clock starts at the first progress callback, so connection setup is left out of
			// the timing.
			if (progressResult.startTime == null)
			{
				// initialize
				progressResult.startTime = System.currentTimeMillis();
			}

			progressResult.bytes = current;
			// For example, 1,529,280 of 3,058,560 bytes is 50. A bar update is posted only when
			// the percentage rises.
			int progress = (int) (current * 100.0f / total);

			if (progress > lastPercent)
			{
				// only update when progress changes
				handler.postProgress(index, 102, progress);
			}

			lastPercent = progress;
		}

		/**
		 * Only logs; the runSingle deadline then closes the row.
		 */
		@Override
		void onFail()
		{
			Log.d("SpeedTestService", "speed fail " + progressResult.getSpeed());
		}

		@Override
		void onCancel()
		{
			Log.d("SpeedTestService", "speed onCancel " + index);

			accumulate();

			// done
			onSpeedResult(index, result);
		}

		void onSuccess()
		{
			Log.d("SpeedTestService", "onSuccess " + index + " , " + retryCount);

			accumulate();

			// done, unless the deadline in runSingle has already ended this server
			if (retryCount == 0 && !isDone(index))
			{
				markDone(index);
				onSpeedResult(index, result);
				currentIndex++;
				runSingle(tester);

			}
			else
			{
				if (!isDone(index))
				{
					// retry

					if (retryCount < 0)
					{
						retryCount++;
						runSingleThread(tester, result, index);
					}

				}
			}

		}
	}

	/**
	 * Stores the speed on the server, truncated to whole bytes per millisecond, and posts 103 so
	 * the handler redraws the speed value.
	 */
	protected void onSpeedResult(Integer index, SpeedResult result)
	{
		int rate = (int) (result.getSpeed());
		Log.d("SpeedTestService", "speed is " + rate + " , " + result.bytes);

		ShadowSocksServer server = AioConfig.servers.get(index);
		server.speed = rate;

		handler.postStatus(index, 103);

	}

}
