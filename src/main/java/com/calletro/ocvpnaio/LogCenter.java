/*
 * Buffers InfoBuilder records in lists keyed by a string, then serialises each key's list as one
 * JSON batch and hands it to ApiRequests.sendSpeakMessage from an AsyncTask. addLog and the sender
 * share pendingLogs and lock on it. A key placed in reportedKeys by enableAndFlush has its
 * buffered records sent once, and any later records for it are dropped. flushLogs sends every key;
 * the other senders send one key.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LogCenter {
	final static Map<String, List<InfoBuilder>> pendingLogs = new ConcurrentHashMap<String, List<InfoBuilder>>();

	static final Set<String> reportedKeys = new HashSet<String>();

	static final Gson gson = new Gson();

	public static void addLog(String key, InfoBuilder msg) {
		// Checked before taking the lock, so records for a key already flushed by enableAndFlush
		// are discarded rather than buffered.
		if (reportedKeys.contains(key)) {
			return;
		}
		// The sender copies and removes a key's list under the same lock, so no log falls between.
		synchronized (pendingLogs) {
			if (!pendingLogs.containsKey(key)) {
				pendingLogs.put(key, new ArrayList<InfoBuilder>());
			}
			pendingLogs.get(key).add(msg);
		}
	}

	public static void enableAndFlush(Context context, String key) {
		// The key is marked first, so records added while the send runs are dropped instead of
		// being queued behind it.
		reportedKeys.add(key);
		sendLogs(context, key);
	}

	public static void reportNewSession() {
		addLog("newSession", new InfoBuilder(AppConfig.aioActivity));
		sendLogs(AppConfig.aioActivity, "newSession");
	}

	public static void addStep(String keyAndTitle, int step, String dst, String action, String msg) {
		InfoBuilder info = new InfoBuilder();
		info.addNumber("STEP", step);
		info.addString("DST", dst);
		info.addString("DESC", action);
		info.addString("EXTRA", msg);
		addLog(keyAndTitle, info);
	}

	public static void flushLogs(Context context) {
		sendLogs(context, null);
	}

    public static void sendLogs(final Context context, final String onlyKey) {

    	// Runs on the calling thread, before the background task starts.
    	StatMtaService.cacheSpeakProperties(context);

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return sendPendingLogs((String[])params);
            }

        	protected Boolean sendPendingLogs(String... params) {

        		Log.i("SpeakLogCenter", "checkAndSendLog start " + onlyKey);
        		Iterator<Map.Entry<String, List<InfoBuilder>>> iter = pendingLogs.entrySet().iterator();
        		while (iter.hasNext()) {
        			Map.Entry<String, List<InfoBuilder>> entry = iter.next();
        			List<InfoBuilder> fList = entry.getValue();
        			String key = entry.getKey();
        			// A null onlyKey sends every key. Otherwise keys match ignoring case, so
        			// "NewSession" also matches "newSession".
        			if (onlyKey != null && !onlyKey.equalsIgnoreCase(key)) {
        				continue;
        			}
        			if (fList.isEmpty()) {
        				continue;
        			}
        			LogBatch batch = new LogBatch();
        			synchronized (pendingLogs) {
        				// Copying and removing the entry in one step empties the key, so the next
        				// send starts from records added after this point.
        				batch.a.addAll(fList);
        				iter.remove();
        			}
        			String content = gson.toJson(batch);
        			ApiRequests.sendSpeakMessage(key, content);
        		}

        		return true;
        	}
        }.execute(new String[0]);
	}
}
