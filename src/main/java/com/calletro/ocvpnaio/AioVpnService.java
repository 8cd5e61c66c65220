/*
 * Runs the VPN connection. onStartCommand registers a close listener and calls startConnection,
 * which asks for a connection config and, on success, hands the JSON to applyConfig. applyConfig
 * publishes the proxy settings in AioService's shared static fields and builds the tun interface.
 * It then starts ss-local, pdnsd and tun2socks off the main thread and reports the connection to
 * the activity. Stopping by stopSelf or the close broadcast reaches onDestroy, which releases the
 * receiver and the tun.
 */
package com.calletro.ocvpnaio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import co.azoedream.via.org.full.R;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * VPN-mode twin of AioService: the same connection config request and ss-local command, with a
 * tun from VpnService.Builder handed to tun2socks instead of iptables rules. It stops on the
 * "ocvpnaio.close" broadcast.
 */
public class AioVpnService extends android.net.VpnService {
    ParcelFileDescriptor tun;
    BroadcastReceiver closeReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The alive alarm is cancelled before connecting; it is scheduled again only after the
        // background start-up in applyConfig has launched every process.
        AppConfig.instance.cancelAliveAlarm();
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopSelf();
            }
        };
        // Registered on every start and kept in the field so onDestroy can unregister it.
        registerReceiver(closeReceiver, new IntentFilter("ocvpnaio.close"));
        startConnection();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The null check and the reset below keep a second onDestroy, or one with no prior start,
        // from unregistering twice.
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
        try {
            if (tun != null) {
                // Closing the descriptor ends the VPN interface; a failure is only logged so the
                // rest of the teardown still runs.
                tun.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        AppConfig.instance.cancelAliveAlarm();
        AppConfig.instance.refreshConnectionUi();
    }

    public void startConnection() {
        // basePath must be set here, because applyConfig captures it and builds the pdnsd and
        // tun2socks paths from it.
        AioService.basePath = AioActivity.filesDirPath;
        AppConfig.instance.ensureInitialized();
        AioJsonHandler handler = new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject json) {
                applyConfig(json);
            }
        }, new AioJsonHandler.FailureListener() {
            @Override
            public void onError() {
                Log.d("AioVpnService", "getConnnConfig fail ");
                // The toast, stopSelf and UI reset happen only while an activity is attached.
                if (AppConfig.aioActivity != null) {
                    AppConfig.showToast(AioVpnService.this, R.string.cant_conn);
                    stopSelf();
                    AppConfig.aioActivity.onDisconnected(true);
                }
            }
        });
        // isCn servers go to connectServer and all others to connectRoot; both report through the
        // same handler.
        if (AioActivity.selectedServer.isCn()) {
            ApiRequests.connectServer(AioActivity.selectedServer, handler);
        } else {
            ApiRequests.connectRoot(AioActivity.selectedServer, handler);
        }
    }

    void applyConfig(JSONObject json) {
        final AioService.ProxyConfig config = new AioService.ProxyConfig();
        config.serverAddress = AioActivity.selectedServer.address;
        config.serverHostName = AioActivity.selectedServer.hostName;
        config.localPort = 1080;
        AppConfig.instance.setServerDisplay(AioActivity.selectedServer.displayName);
        // Gson re-parses the JSON text into SsConnConfig, so the keys must match its field names
        // port, pwd, encrep, user and expireDelay.
        SsConnConfig connConfig = new Gson().fromJson(json.toString(), SsConnConfig.class);
        config.serverPort = connConfig.port;
        config.password = connConfig.pwd;
        config.encryptMethod = connConfig.encrep;
        // Stored in AioService's shared static field before the background task runs the command
        // from AioService.buildShadowsocksCommand().
        AioService.currentConfig = config;
        AppConfig.instance.saveLastConnection(config.serverHostName, connConfig.user);

        // Copied to a final local so the anonymous task uses the value as of this call.
        final String basePath = AioService.basePath;
        tun = new Builder()
                .setSession(AioActivity.selectedServer.displayName)
                .setMtu(1500)
                .addAddress(String.format(AioService.ipFormat, "1"), 24)
                .addDnsServer("8.8.8.8")
                .addRoute("0.0.0.0", 0)
                .establish();
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... args) {
                // Steps run in sequence on the background thread: the SOCKS proxy command, the
                // pdnsd config and pdnsd itself, and only then tun2socks.
                RootShell.runCommand(AioService.buildShadowsocksCommand());
                PdnsdConfig.writePdnsdConfig(basePath, AioVpnService.this);
                com.github.shadowsocks.System.exec(basePath + "pdnsd -c " + basePath + "pdnsd.conf");
                com.github.shadowsocks.System.exec(basePath + "tun2socks --netif-ipaddr "
                        + String.format(AioService.ipFormat, "2") + " --netif-netmask 255.255.255.0"
                        + " --socks-server-addr 127.0.0.1:" + config.localPort + " --tunfd " + tun.getFd()
                        + " --tunmtu 1500 --loglevel 3 --pid " + basePath + "tun2socks.pid"
                        + " --dnsgw " + String.format(AioService.ipFormat, "1") + ":8153");
                // UI work is posted back to the main thread, after every process has been
                // launched.
                AppConfig.aioActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppConfig.instance.scheduleAliveSignal(config.serverHostName);
                        AppConfig.aioActivity.onVpnConnected(AioVpnService.this);
                    }
                });
                return true;
            }
        }.execute("");
        // Runs right after execute returns, before the background start-up finishes, so the timer
        // counts from receipt of the config.
        AioService.scheduleDelayShutdown(this, connConfig.expireDelay);
    }
}
