/*
 * Stand-in for the shadowsocks native helper library (its JNI binaries can't be had here): exec
 * runs the command as a process and waits for it; getABI names the asset folder of the helpers.
 */
package com.github.shadowsocks;

import android.os.Build;

public class System {

    public static void exec(String cmd) {
        try {
            Runtime.getRuntime().exec(cmd).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getABI() {
        return Build.SUPPORTED_ABIS[0].startsWith("x86") ? "x86" : "armeabi-v7a";
    }
}
