/*
 * Collects account, device and build details into a text report of "key: value" lines built by
 * appendField. The report is written to mail.txt in the activity's app-specific external files
 * folder, and that file is returned. After a successful write the file's mode is set to 755
 * through RootShell. Any failure while writing returns null.
 */
package com.calletro.ocvpnaio;

import android.provider.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class DiagnosticReport {

	public static File writeReport(AioActivity activity) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		StringBuilder sb = new StringBuilder();
		appendField(sb, "time", sdf.format(new Date()));
		appendField(sb, "user", AppConfig.accountName);
		// When expireTime is null the expire line is left out instead of being written as null.
		if (AppConfig.expireTime != null) {
			appendField(sb, "expire", sdf.format(new Date(AppConfig.expireTime)));
		}
		appendField(sb, "points", AppConfig.points);
		appendField(sb, "locale", Locale.getDefault().toString());
		appendField(sb, "model", android.os.Build.MODEL);
		appendField(sb, "codename", android.os.Build.VERSION.CODENAME);
		appendField(sb, "release", android.os.Build.VERSION.RELEASE);
		appendField(sb, "sdk", android.os.Build.VERSION.SDK_INT);
        appendField(sb, "androidId", Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
        // Without the phone-state permission the id stays null.
        appendField(sb, "deviceId", DeviceIdUtils.getTelephonyDeviceId(activity));
        appendField(sb, "did", activity.getApp().getDeviceId());
		appendField(sb, "version", "211 1.6.11");
		appendField(sb, "packageName", AppConfig.getAppPackageName());
        File mail = null;
		try {
			mail = new File(activity.getExternalFilesDir(null).getAbsolutePath()+"/mail.txt");
			FileUtils.writeStringToFile(mail, sb.toString());
		} catch (Exception e) {
            e.printStackTrace();
            // Resetting to null skips the chmod step and tells the caller that no report exists.
            mail = null;
		}

		if (mail != null) RootShell.runCommand("chmod 755 " + mail.getAbsolutePath());
		return mail;
	}

    private static void appendField(StringBuilder sb, String key, Object value) {
        // StringBuilder.append(Object) writes a null value as the text "null", so a missing field
        // still gets its line.
        sb.append(key).append(": ").append(value).append("\n");
    }
}
