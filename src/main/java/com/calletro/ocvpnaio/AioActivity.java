/*
 * Runs the main screen of a proxy and VPN client: it lists servers through ServerListAdapter,
 * drives connect and disconnect, starts and stops a speed test service, and shows status text,
 * notifications, a countdown and interstitial ads. onCreate builds the UI. A background task then
 * extracts native helper binaries from assets into the files directory and starts a stats service.
 * A connect tap flows through onConnectClicked, connectToServer and startConnection.
 * startConnection gates VIP servers and trial ads, kills leftover helpers, then starts
 * AioVpnService after VPN consent, or AioService when isVpnMode is false. Connection state sits in
 * static fields such as vpnConnected, selectedServer and filesDirPath, and status text reaches the
 * screen through StatHandler after a short delay.
 */
package com.calletro.ocvpnaio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.azoedream.via.org.full.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class AioActivity extends Activity {
	/**
	 * Message code that sendStatMessage puts on every status message and StatHandler checks, so
	 * both sides must keep using this same field.
	 */
	public static int statMessageWhat = 170;
	/**
	 * This class only reads it: until it is true the speed test refuses to start, and onResume
	 * keeps calling AioConfig.prepareAioData.
	 */
	public boolean serverFetched = false;
	/**
	 * When true and no user is logged in, onConnectClicked opens the account screen with an
	 * autoConnect extra instead of connecting.
	 */
	boolean autoConnect = false;
    Gson gson;
	/**
	 * Files directory with a trailing slash, set in onCreate. killNativeProcesses, extractBinaries
	 * and copyAssetAs build paths by plain concatenation on it, so it must be set before any of
	 * them run.
	 */
	static String filesDirPath;
	/**
	 * Asset subfolder for executables. extractBinaries replaces this default with the device ABI
	 * plus a slash before copying.
	 */
	static String abiDir = "armeabi/";
	Button connectButton;
	/**
	 * Static, so it outlives a single activity instance; initConnectionState resets it from the
	 * running services in every onCreate.
	 */
	static boolean vpnConnected;
	/**
	 * Cleared on first run while the intro shows, which skips the log flush in onStop for the rest
	 * of the process.
	 */
	static boolean stopOnExit = true;

	private static int VPN_REQUEST_CODE = 110;

	ServerListAdapter serverAdapter;

	InterstitialAd interstitialAd;
	/**
	 * Wall-clock time before which tryTrialAd shows no ad: 20 minutes after a first run, 1 minute
	 * otherwise, and 3 minutes after each ad shown.
	 */
	private long trialDeadline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("OcvpnAio", "AioActivity onCreate");
        // AppConfig is initialised and handed this activity before getApp() or the typeface are
        // used, and the action bar font is applied before super.onCreate.
        AppConfig.init(getApplication());
        AppConfig.aioActivity = this;
		typeface = getApp().getTypeface();
		AppConfig.applyActionBarFont(this, typeface);
		super.onCreate(savedInstanceState);

		serverAdapter = new ServerListAdapter(this, R.layout.ovpn_server_item_layout);
		serverAdapter.setActivity(this);
		boolean firstRun = false;
		if (AppConfig.instance.isFirstRun()){
			firstRun = true;
			stopOnExit = false;
			openIntro();
			// 20*60*1000 = 1,200,000 ms, so a first run gets 20 minutes without trial ads; other
			// runs get 60,000 ms.
			trialDeadline = System.currentTimeMillis() + 20*60*1000;
		} else {
			trialDeadline = System.currentTimeMillis() + 60*1000;
		}
		gson = new Gson();
		// Created before anything can post a status, since sendStatMessage sends straight to this
		// handler.
		statHandler = new StatHandler(this);
		setContentView(R.layout.activity_aio);

        progressWheel = (ProgressWheel) findViewById(R.id.progressWheel);
		progressWheel.spin();

		final ListView serverListView = (ListView) findViewById(R.id.serverListView);
		serverListView.setAdapter(serverAdapter);
		serverListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		serverListView.setOnItemClickListener(serverAdapter);
		// Treats a drag that ends more than 30 pixels right of where it entered the list as a
		// swipe that opens the account screen: entering at x=100 and ending at x=140 opens it,
		// ending at x=120 does not.
		serverListView.setOnDragListener(new View.OnDragListener(){
			float dragStartX;
			@Override
			public boolean onDrag(View v, DragEvent event) {
				Log.d("OcvpnAio", "onDrag " + event.getAction() + " , " + event.getX());
				if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
					dragStartX = event.getX();
				} else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
					if (event.getX() - dragStartX > 30) {
						openAccount(false);
					}
				}

				return false;
			}
		});

		setupSortButtons();

		Spinner speedTaskSpinner = (Spinner) findViewById(R.id.speedTestSpinner);

		CenteredSpinnerAdapter mSpinnerAdapter = new CenteredSpinnerAdapter(this, android.R.layout.simple_spinner_item, getResources().getTextArray(R.array.speed_test_array));
		mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		speedTaskSpinner.setAdapter(mSpinnerAdapter);
		speedTaskSpinner.setOnItemSelectedListener(serverAdapter);

		connectButton = (Button) findViewById(R.id.connectButton);
		connectButton.setTypeface(typeface);

		Button speedTestButton = (Button) findViewById(R.id.speedTestButton);
		speedTestButton.setTypeface(typeface);
		speedTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSpeedTestClicked();
			}
		});
		// Set before initConnectionState, which may call killNativeProcesses, and that builds its
		// pid file paths from this value.
		filesDirPath = getFilesDir().getAbsolutePath() + "/";
		initConnectionState();

		connectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled first so a second tap cannot start a second connect or disconnect;
					// enableConnectButton re-enables it, called from onDisconnected,
					// onVpnConnected and the no-server branch.
					disableConnectButton();
					onConnectClicked();
				}
			}
		);
		ImageButton rateBtn = (ImageButton) findViewById(R.id.rateButton);
		rateBtn.setOnClickListener(new RateAppDialog(this, true));

		Handler runInMainUiHandler = new Handler();
		// Posted to run on the main thread 100 ms later, after onCreate has returned.
		runInMainUiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AioConfig.showCacheServers(AioActivity.this);
			}
		}, 100);

		// Only a first run fetches data here. On every run, onResume's delayed task also fetches
		// while serverFetched is false.
		if (firstRun){
			Handler firstRunHandler = new Handler();
			firstRunHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AioConfig.prepareAioData(AioActivity.this);
				}
			}, 100);
		}
		Handler adHandler = new Handler();
		// The ad object is created 15 seconds after onCreate and is null before that. tryTrialAd
		// returns before touching it while the trial deadline, at least a minute away, has not
		// passed.
		adHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
                interstitialAd = new InterstitialAd(AioActivity.this);
                interstitialAd.setAdUnitId(ConfigLoader.adUnitId);
                interstitialAd.setAdListener(new AdListenerImpl());
                loadInterstitialAd();
			}
		}, 15*1000);

		// The root check, binary extraction and stats service start run off the main thread.
		new AsyncTask<String, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(String... objects) {
				initEnvironment();
				return true;
			}
		}.execute();

		Log.d("OcvpnAio", "AioActivity onCreate finished");
	}

	/**
	 * The static initialized flag limits the root check and binary extraction to once per process,
	 * while the stats service start runs on every call. A failure to start it is printed and
	 * ignored. AppConfig.ensureInitialized runs last either way.
	 */
	private void initEnvironment() {
		if (!initialized) {
			RootShell.checkRoot();

			extractBinaries();

			initialized = true;
		}
		try {
			Intent serviceIntent = new Intent();
			// The service is named by a class name string. The package name goes in as install
			// channel, and the app key comes from manifest metadata under MY_TA_APPKEY.
			serviceIntent.setClassName(this.getPackageName(), "com.calletro.ocvpnaio.StatMtaService");
			serviceIntent.putExtra("installChannel", this.getPackageName());

			// initial ta instance
			serviceIntent.putExtra("appKey", ConfigReader.readMetaData(this, "MY_TA_APPKEY"));
			this.startService(serviceIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		AppConfig.instance.ensureInitialized();
	}

	/**
	 * Static, so it persists across activity instances in the same process.
	 */
	static boolean initialized;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		Log.d("OcvpnAio", "AioActivity onNewIntent");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void openIntro() {
		Intent intent = new Intent(getApplication(), IntroActivity.class);
		startActivity(intent);
	}

	/**
	 * The button label doubles as state: the start label means idle, any other label means stop. A
	 * test already running is not started twice, and missing server data gives a toast instead.
	 */
	private void onSpeedTestClicked() {
		Button speedTestButton = (Button) findViewById(R.id.speedTestButton);
		if (speedTestButton.getText().equals(getString(R.string.speed_test))) {
			if (!isSpeedTestRunning()) {
				if (!serverFetched) {
                    showToast(R.string.wait_server_fetch);
                    return;
                }
				startSpeedTest();
				// Switches to the stop label. onResume later resets it from isSpeedTestRunning.
				setSpeedTestLabel(false);
			}
		} else {
			stopSpeedTest();
		}
	}

	/**
	 * true shows the start label and false the stop label, so the argument names the action the
	 * button offers next.
	 */
	public void setSpeedTestLabel(boolean start) {
		final Button testButton = (Button) findViewById(R.id.speedTestButton);
		if (start) {
			testButton.setText(R.string.speed_test);
		} else {
			testButton.setText(R.string.stop_speed_test);
		}
	}

	/**
	 * Broadcasts a close request to a running test and then stops the service. Both happen even
	 * when no test runs, so onDestroy and startConnection can call this unconditionally.
	 */
	public void stopSpeedTest() {
		Intent speedIntent = new Intent("ocvpnaio.close.speed");
		sendBroadcast(speedIntent);
		Intent stIntent = new Intent(this, SpeedTestService.class);
		stopService(stIntent);
	}

	private void startSpeedTest() {
		Intent stIntent = new Intent(this, SpeedTestService.class);
		// The test starts from the adapter's currently selected position.
		stIntent.putExtra("idxStart", serverAdapter.selectedPosition);
		startService(stIntent);
	}

	private void setupSortButtons() {
		// SortButtonListener is an inner class of the adapter, so it is created through this
		// adapter instance and both buttons share it.
		ServerListAdapter.SortButtonListener sortBtnListener = serverAdapter.new SortButtonListener();
		Button sortByGroupBtn = (Button) findViewById(R.id.sortByGroupButton);
		sortByGroupBtn.setOnClickListener(sortBtnListener);
		sortByGroupBtn.setTypeface(getApp().getTypeface());
		Button sortByCountryBtn = (Button) findViewById(R.id.sortByCountryButton);
		sortByCountryBtn.setOnClickListener(sortBtnListener);
		sortByCountryBtn.setTypeface(getApp().getTypeface());
	}

	public void showCouponNotification() {
		// AppConfig.coupon is dereferenced, so it must be set before this is called. Its
		// description becomes title and ticker, and the fixed coupon string becomes the body.
		String contentText = AppConfig.coupon.getDesc();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setContentTitle(contentText)
                        .setSmallIcon(R.drawable.money_saving72)
                        .setContentText(getString(R.string.coupon_title))
                        .setAutoCancel(false)
                        .setTicker(contentText);
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, AioActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Kept apart from the connection notification's id 211, so both can show at once and
        // cancelNotification leaves this one alone.
        final int requestCode = 212;
        PendingIntent resultPendingIntent =
            PendingIntent.getActivity(
                this,
                requestCode,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            );

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        // Assigning flags replaces what the builder set, turning on lights and making the
        // notification dismiss itself when tapped.
        notification.flags = android.app.Notification.FLAG_SHOW_LIGHTS | android.app.Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(requestCode, notification);
    }

	public void scrollListTo(final Integer position) {
		// Callable from any thread; the scroll is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ListView serverListView = (ListView) findViewById(R.id.serverListView);
				serverListView.smoothScrollToPosition(position);
			}
		});
	}

	public void refreshServerList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Re-sorts the list on the UI thread using the last saved sort mode.
				serverAdapter.applySortMode(AppConfig.instance.getLastSortType());
			}
		});
	}

	public void reloadServers() {
		// Defers to the adapter's scheduled update instead of refreshing right away.
		serverAdapter.scheduleDelayedUpdate();
	}

	private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
	}

	class AdListenerImpl extends AdListener {

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }
    }

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing, so the activity and
		// its connection state stay alive.
		moveTaskToBack(true);
	}

	@Override
	public void onDestroy() {
		Log.d("OcvpnAio", "AioActivity onDestroy");
		stopSpeedTest();
		super.onDestroy();
	}

	@Override
	public void onStop() {
		Log.d("OcvpnAio", "AioActivity onStop");
		// Logs are flushed on every stop unless a first run cleared stopOnExit.
		if (stopOnExit) {
			LogCenter.flushLogs(this);
		}
		super.onStop();
	}

	/**
	 * Set by setServer and null until the user picks a server, which onConnectClicked checks
	 * before connecting.
	 */
	static ShadowSocksServer selectedServer;
	/**
	 * True between onResume and onPause.
	 */
	boolean isActive;

	@Override
	protected void onPause() {
		isActive = false;
		super.onPause();
	}

	protected void onConnectClicked() {
		// Chooses by vpnConnected. When disconnected, it needs a selected server, may send
		// logged-out users to the account screen, and otherwise starts connectToServer. When
		// connected, it disconnects and resets the status.
		if (!vpnConnected) {
			if (selectedServer == null) {
				showToast(R.string.select_server_first);
				enableConnectButton();
			} else if (autoConnect && !AppConfig.loggedIn) {
				openAccount(true);
			} else {
				connectToServer();
			}
		} else {
			disconnect(true);
		}
	}

	public void enableConnectButton() {
		connectButton.setEnabled(true);
	}

	public void disableConnectButton() {
		connectButton.setEnabled(false);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void disconnect(boolean stopAlarm) {
		if (countdownTimer != null) {
            countdownTimer.cancel();
        }
		sendBroadcast(new Intent("ocvpnaio.close"));
		Log.d("OcvpnAio", "disconnect vpn " + isVpnServiceRunning() + ", stopped:");
		boolean stopped = stopService(new Intent(this, AioService.class));
		killNativeProcesses();
		getApp().cancelAliveAlarm();
		getApp().refreshConnectionUi();
		onDisconnected(stopAlarm);
		Log.d("OcvpnAio", "Disconnect service " + stopped);
	}

	private void openAccount(boolean initCall) {
		Intent intent = new Intent(this, AccountActivity.class);
		// Only the connect flow sets the autoConnect extra; the menu and swipe paths open the same
		// screen without it.
		if (initCall)
			intent.putExtra("autoConnect", true);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		Log.d("OcvpnAio", "AioActivity onResume");
		super.onResume();
		isActive = true;

        Handler delayedResumeTask = new Handler();
		// Runs 100 ms after resume. It retries the data fetch while servers are missing and
		// refreshes the alive level, which gates VIP servers and trial ads.
		delayedResumeTask.postDelayed(new Runnable() {
			@Override
			public void run() {
                if (!serverFetched) {
                    AioConfig.prepareAioData(AioActivity.this);
                }
				AppConfig.updateAliveLevel();
			}
		}, 100);
		// The label follows the real service state, so a test that ended while the screen was away
		// shows the start label again.
		setSpeedTestLabel(!isSpeedTestRunning());
		Log.d("OcvpnAio", "AioActivity onResume finished");
	}

	public void showFormattedStat(int resourceId, Object... args) {
        // With no varargs Java passes an empty array, not null, so String.format still runs. The
        // else branch runs only when null is passed explicitly.
        if (args != null) {
            String formatted = String.format(getString(resourceId), args);
            sendStatMessage(formatted);
        } else {
            sendStatMessage(getString(resourceId));
        }
	}

	public void showStat(String stat) {
        sendStatMessage(stat);
    }

    private void sendStatMessage(String stat) {
        Message msg = new Message();
		msg.what = statMessageWhat;
		Bundle data = new Bundle();
		data.putString("stat", stat);
		msg.setData(data);
		// Each status reaches StatHandler 200 ms later on the thread that created it, the main
		// thread in onCreate.
		statHandler.sendMessageDelayed(msg, 200);
    }

	private void initConnectionState() {
        // A running AioService or AioVpnService counts as an existing connection. Otherwise
        // leftover helpers are killed so the disconnected state matches the processes.
        boolean aioServiceRunning = isAioServiceRunning();
        if (aioServiceRunning) {
			vpnConnected = true;
		} else {
			killNativeProcesses();
			vpnConnected = false;
		}
		updateConnectButton();
	}

	public void onVpnConnected(Service aioService) {
		vpnConnected = true;
		updateConnectButton();
		showConnectedState();
		enableConnectButton();
		ProgressWheelStyler.applySecondaryStyle(progressWheel);
		showFormattedStat(R.string.connected);
		// Remaining time is the service stop time minus elapsedRealtime, so both must use the same
		// clock; a stop time 10 minutes ahead gives 600,000 ms.
		startCountdown(getApp().getStopServiceTime() - SystemClock.elapsedRealtime());
		// Non-CN servers in a group above 0 are recorded as a VIP connection.
		if (selectedServer!=null && !selectedServer.isCn() && selectedServer.serverGroup > 0) {
			AppConfig.instance.markNonCnVipConnected();
		}
	}

	private void updateConnectButton() {
		if (vpnConnected) {
			connectButton.setText(R.string.disconnect);
		} else {
			connectButton.setText(R.string.connect);
		}
	}

	public boolean isAioServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and each entry is matched by class
        // name; either service counts.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AioService.class.getName().equals(service.service.getClassName())) {
                return true;
            } else if (AioVpnService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	public static void killNativeProcesses() {
		// Each helper is killed by the pid in its pid file, then by name in case the file is stale
		// or missing. The pdnsd cache is removed and the nat OUTPUT chain is flushed. Paths depend
		// on filesDirPath, which onCreate sets.
		RootShell.runCommand(
                String.format("kill -9 `cat %spdnsd.pid`", filesDirPath) + "\nkillall -9 pdnsd\n"
                + String.format("kill -9 `cat %sss-local.pid`", filesDirPath) + "\nkillall -9 ss-local\n"
                + String.format("kill -9 `cat %sss-tunnel.pid`", filesDirPath) + "\nkillall -9 ss-tunnel\n"
                + String.format("kill -9 `cat %stun2socks.pid`", filesDirPath) + "\nkillall -9 tun2socks\n"
                + String.format("kill -9 `cat %sredsocks.pid`", filesDirPath) + "\nkillall -9 redsocks\n"
				+ "rm " + filesDirPath + "pdnsd.cache\n" + RootShell.getIptablesCommand() + " -t nat -F OUTPUT\n"
        );
    }

	private void extractBinaries() {
		// Copies five helper executables from the ABI folder and redsocks.conf from the asset
		// root. abiDir is set first because copyAssetAs reads it when building paths.
		File baseDir = new File(filesDirPath);
		abiDir = com.github.shadowsocks.System.getABI() + "/";
		copyAsset(baseDir, "pdnsd", true);
		copyAsset(baseDir, "redsocks", true);
		copyAsset(baseDir, "redsocks.conf", false);
		copyAsset(baseDir, "ss-local", true);
		copyAsset(baseDir, "ss-tunnel", true);
		copyAsset(baseDir, "tun2socks", true);

        // Run with and without the glob and -R, so the directory and everything in it end up mode
        // 755.
        RootShell.runCommand("chmod 755 " + filesDirPath);
        RootShell.runCommand("chmod 755 " + filesDirPath + "*");
        RootShell.runCommand("chmod 755 -R " + filesDirPath);
        RootShell.runCommand("chmod 755 -R " + filesDirPath + "*");
	}

	protected void connectToServer() {
		// Shows the connecting status and the compact wheel first. The expiry request is skipped
		// while AppConfig.expireTime is set. A failed request, or a response without a readable
		// userExpire, resets the UI through onDisconnected(true) and does not connect.
		showFormattedStat(R.string.conning_server_format, selectedServer.displayName);

		ProgressWheelStyler.applyCompactStyle(progressWheel);
		if (AppConfig.expireTime != null) {
			startConnection();
			return;
		}
		ApiRequests.requestUserExpire(new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    AppConfig.setExpireTime(response.getLong("userExpire"));
                } catch (Exception e) {
                    e.printStackTrace();
                    onDisconnected(true);
                    return;
                }
                startConnection();
            }
        }, new AioJsonHandler.FailureListener() {
            @Override
            public void onError() {
                onDisconnected(true);
            }
        }));
	}

    private void startConnection() {
        stopSpeedTest();
        AppConfig.updateAliveLevel();
        boolean shouldPay = false;
        // Server groups gate access: 0 is open, 1 needs aliveLevel of at least 1, 2 needs at least
        // 2. A level 1 user picking a group 2 server sees the premium toast, the UI resets and the
        // user type dialog opens.
        if (selectedServer.serverGroup == 0) {
            // free server for all users
        } else if (selectedServer.serverGroup == 1) {
            // only vip user
            if (AppConfig.aliveLevel < selectedServer.serverGroup) {
                showToast(R.string.server_vip_info);
                shouldPay = true;
            }
        } else if (selectedServer.serverGroup == 2) {
            // only vip premium user
            if (AppConfig.aliveLevel < selectedServer.serverGroup) {
                showToast(R.string.server_vip_premium_info);
                shouldPay = true;
            }
        }
        if (shouldPay) {
            onDisconnected(true);
            UserTypeDialog.showUserTypeDialog(AioActivity.this);
            return;
        }

        // Users below level 1 may get a paid-user dialog or a trial ad instead. Either one cancels
        // this attempt, and the user has to tap connect again.
        if (AppConfig.aliveLevel < 1) {
            boolean showed = UserTypeDialog.showUserTypeDialogIfPaid(this);
            if (showed) {
                onDisconnected(true);
                return;
            }
            // trial user, try to play ads
            boolean adShown = tryTrialAd();
            if (adShown) {
                onDisconnected(true);
                return;
            }
        }

        // Leftover helpers are killed and the alive alarm cancelled before a new service starts,
        // and the server address is sent as a connection log.
        killNativeProcesses();
        getApp().cancelAliveAlarm();
        ApiRequests.sendConnLog(selectedServer.address);
        if (isVpnMode()) {
            // A VPN service that is already running is torn down with stopAlarm false, keeping the
            // connecting text. The button is disabled again because disconnect re-enables it.
            if (isVpnServiceRunning()) {
                disconnect(false);
                disableConnectButton();
            }
            prepareVpn();
        } else {
            Intent serviceIntent = new Intent(this, AioService.class);
            startService(serviceIntent);
        }
    }

	/**
	 * Returns true only when an ad was actually shown. Paid users and users before trialDeadline
	 * never see one. If no ad is loaded yet, a load starts and the connection goes ahead. After a
	 * show, the next ad is due 180,000 ms later and a reload is queued at 100 seconds.
	 */
	private boolean tryTrialAd() {
		if (AppConfig.aliveLevel > 0) {
			return false;
		}
		if (System.currentTimeMillis() < trialDeadline) {
			return false;
		}
		if (!interstitialAd.isLoaded()) {
			loadInterstitialAd();
			return false;
		}
		interstitialAd.show();

		trialDeadline = System.currentTimeMillis() + 3*60*1000;
        Handler adReloadHandler = new Handler();
        adReloadHandler.postDelayed(new Runnable() {
			public void run() {
                loadInterstitialAd();
			}

		}, 100*1000);
		return true;
	}

	public boolean isVpnServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AioVpnService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	public boolean isSpeedTestRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SpeedTestService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Shows a toast and returns true when a test is running, so the caller can refuse its own
	 * action.
	 */
	public boolean warnIfSpeedTestRunning() {
		if (isSpeedTestRunning()) {
			showToast(R.string.speed_test_running);
			return true;
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void prepareVpn() {
		// prepare returns null when VPN consent was already granted. In that case the result
		// callback is called directly with RESULT_OK, so both paths start AioVpnService the same
		// way.
		Intent intent = VpnService.prepare(this);

		if (intent != null) {
			startActivityForResult(intent, VPN_REQUEST_CODE);
		} else {
			onActivityResult(VPN_REQUEST_CODE, RESULT_OK, null);
		}
	}

	private boolean isVpnMode() {
		return RootShell.isSdkAtLeast14();
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		if (request == VPN_REQUEST_CODE) {
			if (result == RESULT_OK) {
				Intent intent = new Intent(this, AioVpnService.class);
				startService(intent);
			} else {
				// Refused consent resets the UI to the ready state.
				onDisconnected(true);
			}
		}
	}

    public AppConfig getApp() {
        return AppConfig.instance;
    }
	
	private void copyAsset(File baseDir, String name, boolean isExecutable) {
		copyAssetAs(baseDir, name, name, isExecutable);
	}

	/**
	 * Existing files are never overwritten, so a changed asset lands only after the old file is
	 * gone. When the file already exists the opened stream is closed without copying. A missing
	 * asset just prints a stack trace and leaves the file absent. chmod uses filesDirPath plus
	 * name, and copyAsset passes the same value for name and newName.
	 */
	private void copyAssetAs(File baseDir, String name, String newName, boolean isExecutable) {
		AssetManager assetManager = getAssets();
		InputStream in;
		String path;
		try {
			if (isExecutable)
				path = abiDir + name;
			else
				path = name;

			in = assetManager.open(path);

			File outFile = new File(baseDir.getAbsolutePath() + "/" + newName);
			if (!outFile.exists()) {
				org.apache.commons.io.FileUtils.copyInputStreamToFile(in, outFile);
				RootShell.runCommand("chmod 755 " + filesDirPath + name);
			} else {
				in.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	private Typeface typeface;
	ProgressWheel progressWheel;
	Handler statHandler;
	private Menu optionsMenu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.aio, menu);
		updateMenuItems(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Stored so refreshOptionsMenu can change visibility later; it stays null until the menu
		// is first prepared, so refreshOptionsMenu needs that to have happened.
		optionsMenu = menu;
		return super.onPrepareOptionsMenu(menu);
	}

	public void refreshOptionsMenu() {
		updateMenuItems(optionsMenu);
		invalidateOptionsMenu();
	}

	/**
	 * Items are only hidden here, never made visible again, depending on AppConfig's payment and
	 * free points switches.
	 */
	private void updateMenuItems(Menu menu) {
		MenuItem buyMenuItem = menu.findItem(R.id.buy_menu_item);
		if (AppConfig.instance.isPaymentPortalDisabled()) {
			buyMenuItem.setVisible(false);
		}
		MenuItem getPtsMenuItem = menu.findItem(R.id.get_pts_menu_item);
		if (AppConfig.instance.isFreePointsDisabled()) {
			getPtsMenuItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.account_settings:
				openAccount(false);
				return true;
			case R.id.buy_menu_item:
				openBuy();
				return true;
			case R.id.get_pts_menu_item:
				TapjoyLauncher.showTapjoyOffers(this);
				return true;
			case R.id.share_item:
				BonusDialogs.shareBonusCode(this, AppConfig.bonusCode);
				return true;
			case R.id.send_feedback_item:
				sendFeedback();
				return true;
			case R.id.privay_item:
                // Privacy and terms links open only when the URL ends in html; otherwise a
                // stay-tuned toast appears.
                String privacy = AppConfig.instance.getAopUrl();
				if (privacy != null && privacy.endsWith("html")) {
					openUrl(privacy);
				} else {
					showToast(R.string.stay_tuned);
				}
				return true;
			case R.id.tos_item:
                String tosUrl = AppConfig.instance.getTosUrl();
				if (tosUrl != null && tosUrl.endsWith("html")) {
					openUrl(tosUrl);
				} else {
					showToast(R.string.stay_tuned);
				}
				return true;
			case R.id.setting_item:
				startActivity(new Intent(this, AioSettingActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

    private void sendFeedback() {
        // Builds an email intent with a diagnostic report. If no report file was written, it
        // returns without opening anything. The media scan supplies a URI for the file, and the
        // mail app starts from the scan callback once that URI is known.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] tos = {"feedback@mail.example"};
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_header));
        File reportFile = DiagnosticReport.writeReport(this);
        if (reportFile == null) {
            return;
        }
        MediaScannerConnection.scanFile(this, new String[]{reportFile.toString()}, new String[] {"*"},
            new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.d("OcvpnAio", "scanned uri " + path + " , " + uri);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) +getString(R.string.feedback_title));
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivity(emailIntent);
                }
            }
        );
    }

    private void openUrl(String url) {
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
	}

	public void openBuy() {
        // Logged-in users go to payment. Others get a toast and the account screen with extras for
        // showing login and buying.
        if (AppConfig.loggedIn) {
			startActivity(new Intent(this, PayActivity.class));
		} else {
            showToast(R.string.buy_login_info);
			Intent intent = new Intent(this, AccountActivity.class);
			intent.putExtra(AccountActivity.autoShowLoginExtra, true);
			intent.putExtra(AccountActivity.autoBuyExtra, true);
			startActivity(intent);
		}
	}

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void setServer(ShadowSocksServer server) {
        // Stores a new ShadowSocksServer built from the given one in the static selectedServer.
        selectedServer = new ShadowSocksServer(server);
    }

    public void onDisconnected(boolean stopAlarm) {
        // Always resets state, button and connection notification. Only stopAlarm true resets the
        // status text and wheel style.
        vpnConnected = false;
        enableConnectButton();
        updateConnectButton();
        cancelNotification();
        if (stopAlarm) {
            showFormattedStat(R.string.rdy_conn);
            ProgressWheelStyler.applyPrimaryStyle(progressWheel);
        }
    }

	public void showConnectionNotification(boolean connected) {
		String contentTitle;
		if (!connected) {
			contentTitle = getString(R.string.conning);
		} else {
			contentTitle = getString(R.string.connected);
		}
		// Fixed id 211 means each call replaces the previous connection notification, and
		// cancelNotification clears the same id. FLAG_NO_CLEAR replaces the builder's flags so
		// clear-all leaves it. The action button broadcasts to DelayedDisconnectReceiver.
		String contentText = String.format(getString(R.string.connected_server), getApp().getServerDisplay());
		Intent resultIntent = new Intent(this, AioActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent resultPendingIntent =
			PendingIntent.getActivity(
				this,
				0,
				resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
			);
		Intent intent = new Intent(this, DelayedDisconnectReceiver.class);
		intent.setAction("delay.stopaio.service.action");
		PendingIntent disconnectIntent =
				PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setContentTitle(contentTitle)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentText(contentText)
						.setAutoCancel(false)
						.setTicker(contentText)
						.addAction(android.R.drawable.ic_delete, getString(R.string.disconnect), disconnectIntent);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = mBuilder.build();
		notification.flags = android.app.Notification.FLAG_NO_CLEAR;
		mNotificationManager.notify(211, notification);



	}

	public void showConnectedState() {
		showConnectionNotification(true);
	}

	public void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(211);
	}
	private CountdownTicker countdownTimer;

	public void startCountdown(long countdownTime) {
		// Starts only when the remaining time is at most the free limit plus 30 seconds. With a
		// ten-minute limit, 620,000 ms remaining starts a ticker and 640,000 ms does not.
		if (countdownTime > AioConfig.freeLimitMillis + 30*1000) {
			return;
		}
		countdownTimer = new CountdownTicker(countdownTime, 1000);
		countdownTimer.start();
	}

	private static long minuteMillis = 1000*60;

	class CountdownTicker extends CountDownTimer {

		public CountdownTicker(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// 125,500 ms gives 125500/60000 = 2 minutes and (125500 % 60000)/1000 = 5 seconds,
			// shown as 02:05.
			String countdownText = String.format("%02d:%02d",
					millisUntilFinished / minuteMillis,
					(millisUntilFinished % minuteMillis) / 1000);
			showStat(countdownText);

		}

		@Override
		public void onFinish() {
			cancel();
		}
	}

    /**
     * Static nested class that holds the activity explicitly. It updates the stats text only for
     * statMessageWhat and ignores every other code.
     */
    static class StatHandler extends Handler {
        AioActivity activity;

        public StatHandler(AioActivity aioActivity) {
            this.activity = aioActivity;
        }
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == statMessageWhat) {
                final TextView statsView = (TextView) activity.findViewById(R.id.connectStats);
                statsView.setText(msg.getData().getString("stat"));
            }
        }
    }

}
