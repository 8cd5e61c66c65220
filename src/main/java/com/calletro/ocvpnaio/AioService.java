/*
 * Runs the root-based proxy connection as a started service. Each start cancels the alive alarm
 * and asks the server API for the selected server's connection settings. applyConfig turns the
 * reply into the static ProxyConfig, then a background task rewrites the NAT OUTPUT chain,
 * launches ss-local, pdnsd and redsocks, flushes DNS and reports the connection on the UI thread.
 * A broadcast to DelayedDisconnectReceiver is scheduled for the stop time. The static basePath and
 * currentConfig are read by every command builder, so startConnection and applyConfig must run
 * before any of them.
 */
package com.calletro.ocvpnaio;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import co.azoedream.via.org.full.R;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

public class AioService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getController().cancelAliveAlarm();
		AppConfig.instance.ensureInitialized();
		getController().refreshConnectionUi();
	}

	public void startConnection() {
        basePath = AioActivity.filesDirPath;
        AppConfig.instance.ensureInitialized(); // make sure init.
		// request the connection config of the selected server
		AioJsonHandler.SuccessListener succHandler= new AioJsonHandler.SuccessListener() {
			@Override
			public void onResult(JSONObject json) {
				applyConfig(json);
			}
		};
		AioJsonHandler.FailureListener failHandler = new AioJsonHandler.FailureListener() {
			@Override
			public void onError() {
                Log.d("AioService","getConnnConfig fail ");
				// stop the service
                if (AppConfig.aioActivity != null) {
                    AppConfig.showToast(AioService.this, R.string.cant_conn);
                    AioService.this.stopSelf();
                    AppConfig.aioActivity.onDisconnected(true);
                }
			}
		};
		AioJsonHandler.RetryListener retryHandler = new AioJsonHandler.RetryListener() {
			@Override
			public void onAttempt(int count) {
				Log.d("AioService","getConnnConfig retry "+count);
			}
		};

		// Servers flagged isCn go through connectServer and all others through connectRoot; both
		// feed the same three listeners.
		if (AioActivity.selectedServer.isCn()) {
			ApiRequests.connectServer(AioActivity.selectedServer, new AioJsonHandler(succHandler, failHandler, retryHandler));
		} else {
			ApiRequests.connectRoot(AioActivity.selectedServer, new AioJsonHandler(succHandler, failHandler, retryHandler));
		}
	}

	public AppConfig getController() {
		return AppConfig.instance;
	}

    static String basePath;

    static String ipFormat = "26.26.26.%s";
	static class ProxyConfig {
		String serverAddress;
		String serverHostName;
		int serverPort;
		int localPort;
		String password;
		String encryptMethod;

	    public boolean udpRelay=false;
	    public boolean globalProxy=true;
	    public boolean perAppProxy=false;
	}

	static ProxyConfig currentConfig;

    Gson gson;
    public void applyConfig(JSONObject json) {
		// Each reply replaces the previous ProxyConfig: address and host come from the selected
		// server, port, password and cipher from the reply, and localPort 1080 becomes ss-local's
		// -l port.
		currentConfig = new ProxyConfig();
		currentConfig.serverAddress = AioActivity.selectedServer.address;
		currentConfig.serverHostName = AioActivity.selectedServer.hostName;
		currentConfig.localPort = 1080; 
		getController().setServerDisplay(AioActivity.selectedServer.displayName);

        // 获取连接认证信息
		if (gson == null){
			gson = new Gson();
		}
		SsConnConfig connConfig = gson.fromJson(json.toString(),SsConnConfig.class);
		currentConfig.serverPort=connConfig.port;
		currentConfig.password=connConfig.pwd;
		currentConfig.encryptMethod=connConfig.encrep;
		getController().saveLastConnection(currentConfig.serverHostName, connConfig.user);

        // 开始进行ss连接设置
		new AsyncTask<String, Void, Boolean>() {
			// The NAT rules are installed before the daemons start and DNS is flushed last; the
			// alive signal and connected callback are posted to the UI thread only after every
			// step has been issued.
			@Override
			protected Boolean doInBackground(String... arg0) {
				Log.w("AioService","==== setupIptables");
				setupIptables();
				Log.w("AioService","==== startShadowsocksDaemon");
				startShadowsocks();
				Log.w("AioService","==== startDnsDaemon");
				startDnsDaemon();
				Log.w("AioService","==== startRedsocksDaemon");
				startRedsocks();
				Log.w("AioService","==== flushDNS");
				flushDns();
				AppConfig.aioActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getController().scheduleAliveSignal(currentConfig.serverHostName);
						AppConfig.aioActivity.onVpnConnected(AioService.this);
					}
				});
				return true;
			}
		}.execute("");
		Log.w("AioService","==== runDelayShutDown");
        scheduleDelayShutdown(this, connConfig.expireDelay);
	}

	@SuppressLint("NewApi")
	static void scheduleDelayShutdown(Service service, long newExpiredMillis) {
		// 倒数计时器
		long limit = Math.max(AioConfig.freeLimitMillis, newExpiredMillis);
		long expiredMillis = SystemClock.elapsedRealtime() + limit;
		long lastExpiredMillis = AppConfig.instance.getStopServiceTime(); // last one for timer.
		
		// A stored stop time is kept only when aliveLevel is below 1 and that time is nonzero and
		// still ahead, so reconnecting at that level cannot push it later; otherwise the new time
		// is stored and used.
		if (AppConfig.aliveLevel<1 && lastExpiredMillis != 0 && lastExpiredMillis > SystemClock.elapsedRealtime()) {
			Log.d("AioService", "last persist time found and will be used");
			// last one still valid.
		} else {
			lastExpiredMillis = expiredMillis;
			AppConfig.instance.setStopServiceTime(expiredMillis);
		}

		Intent intent0 = new Intent(service, DelayedDisconnectReceiver.class);
		intent0.setAction("delay.stopaio.service.action");
 		// The same action, request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent each
 		// time, so AlarmManager replaces an earlier stop alarm rather than adding another.
 		PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0,intent0, PendingIntent.FLAG_UPDATE_CURRENT);
 		AlarmManager alarmMgr = (AlarmManager) service.getSystemService(ALARM_SERVICE);
 		// From KitKat set() may be deferred, so setExact keeps the stop time precise;
 		// ELAPSED_REALTIME does not wake the device, so delivery can wait until it is awake.
 		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
 			alarmMgr.set(AlarmManager.ELAPSED_REALTIME, lastExpiredMillis, pendingIntent);
 		} else {
 			alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME, lastExpiredMillis, pendingIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		getController().cancelAliveAlarm(); // reset in connect.
		startConnection();
		
		// START_STICKY asks the system to recreate the service after it is killed; apps targeting
		// below Eclair get the compatibility variant.
		return (getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR) ?
				START_STICKY_COMPATIBILITY : START_STICKY;
	}
	
	private void flushDns() {
		RootShell.runCommand("ndc resolver flushdefaultif\nndc resolver flushif wlan0\n");
	}

	// !!! config some usr id in this array will be proxy
	private void setupIptables() {
		int uid = 0;
		StringBuilder init = new StringBuilder();
		StringBuilder rules = new StringBuilder();
		init.append("ulimit -n 4096\n");

		init.append(RootShell.getIptablesCommand() + " -t nat -F OUTPUT\n");
		String cmd = RootShell.getIptablesCommand() + returnRule;
		if (!InetAddressUtils.isIPv6Address(currentConfig.serverAddress)) {
			init.append(cmd.replace("-d 0.0.0.0", "-d " + currentConfig.serverAddress));
		}
		init.append(cmd.replace("0.0.0.0", "127.0.0.1"));

	
		if (RootShell.isNatSupported()) {
			init.append(RootShell.getIptablesCommand());
			init.append(" -t nat -A OUTPUT -p udp --dport 53 -j REDIRECT --to ");
			init.append(dnsPort);
			init.append("\n");
		}else {
			init.append(RootShell.getIptablesCommand());
			init.append(" -t nat -A OUTPUT -p udp --dport 53 -j DNAT --to-destination 127.0.0.1:");
			init.append(dnsPort);
			init.append("\n");
		}
		
        boolean proxyUdp = currentConfig.udpRelay;

	    // TCP traffic is sent to port 8123 in global and per-app modes; the RETURN rules sit in
	    // init, which is issued first, so they come ahead of this redirect in the chain.
	    if (currentConfig.globalProxy || currentConfig.perAppProxy) {
	      // for global
	      if (RootShell.isNatSupported())
	        rules.append(RootShell.getIptablesCommand() + redirectRule);
	      else
	        rules.append(RootShell.getIptablesCommand() + dnatRule);
	    }

	    Set<Integer> apps = new HashSet<Integer>();
	    if (!currentConfig.globalProxy) {
	      String bypassCmd;
	      Iterator<Integer> it = apps.iterator();
	      while (it.hasNext()) {
	        uid = it.next().intValue();
	        if (!currentConfig.perAppProxy) {
	          if (RootShell.isNatSupported()) {
	            bypassCmd = RootShell.getIptablesCommand() +redirectRule;
	          }
	          else {
	            bypassCmd = RootShell.getIptablesCommand() +dnatRule;
	          }
	          rules.append(bypassCmd.replace("-t nat", "-t nat -m owner --uid-owner " + uid));
	        } else {
	          init.append(cmd.replace("-d 0.0.0.0", "-m owner --uid-owner " + uid));
	        }
	      }
	    }
		
		// init is issued before rules, with a 30 second timeout, because rules appends to the
		// chain that init flushes.
		RootShell.runCommandWithTimeout(init.toString(), 30000);
		RootShell.runCommand(rules.toString());
	}

	String returnRule = " -t nat -A OUTPUT -p tcp -d 0.0.0.0 -j RETURN\n";
	String redirectRule = " -t nat -A OUTPUT -p tcp -j REDIRECT --to 8123\n";
	String dnatRule = " -t nat -A OUTPUT -p tcp -j DNAT --to-destination 127.0.0.1:8123\n";

	public void startShadowsocks() {
		RootShell.runCommand(buildShadowsocksCommand());
	}

	static String buildShadowsocksCommand() {
		// Each quoted value passes through shellEscape; basePath must end with a separator because
		// the binary and pid file names are appended to it directly.
		return String.format(basePath + "ss-local -b 127.0.0.1 -s \"%s\" -p \"%d\" -l \"%d\" -k \"%s\" -m \"%s\" -t 600 -f "+basePath+"shadowsocks.pid",
				shellEscape(currentConfig.serverAddress), currentConfig.serverPort, currentConfig.localPort,
				shellEscape(currentConfig.password), shellEscape(currentConfig.encryptMethod));
	}

	// escapes the characters that keep a special meaning inside double quotes of a shell command
	private static String shellEscape(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added by later replaces are not doubled
		// again; a"b$ becomes a\"b\$.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
	}
  
	int dnsPort = 8153;
	private void startDnsDaemon() {
		// The pdnsd config is written before the daemon reads it; this daemon is launched with
		// System.exec rather than the root shell.
		PdnsdConfig.writePdnsdConfig(basePath, this);
		com.github.shadowsocks.System.exec(basePath + "pdnsd -c " + basePath + "pdnsd.conf");
	}

	private void startRedsocks() {
		String cmd = String.format("%sredsocks -p %sredsocks.pid -c %sredsocks.conf", basePath, basePath, basePath);
		RootShell.runCommand(cmd);
	}

}
