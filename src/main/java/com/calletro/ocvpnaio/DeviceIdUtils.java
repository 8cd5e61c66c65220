/*
 * Builds a device identifier string from the telephony device ID and a Wi-Fi MAC address. Each
 * lookup falls back step by step. The MAC comes from the wlan0 interface, then from WifiManager,
 * then from a fixed default address. A missing device ID is replaced by a random number.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class DeviceIdUtils {

    public static String getDeviceIdentifier(Context context){
        String deviceId = getTelephonyDeviceId(context);
        String macAddress = getMacAddress(context);
        if(deviceId == null){
            Random random = new Random();
            deviceId = Integer.toString(random.nextInt(Integer.MAX_VALUE));
        }
        // Colons are removed and letters lowercased. For example, device ID 123 with MAC
        // 02:00:00:00:00:00 gives 123020000000000. Without a device ID, a new random number is
        // drawn on every call, so the result then differs from call to call.
        return (deviceId + macAddress).replace(":","").toLowerCase();
    }

    public static String getTelephonyDeviceId(Context context)
    {
        String deviceId;
        try
        {
            // Returns null when READ_PHONE_STATE is not granted, and also on any Throwable, such
            // as a SecurityException from getDeviceId.
            if (!hasPermission(context, "android.permission.READ_PHONE_STATE"))
            {
                Log.e("CommonUtils", "Could not get permission of android.permission.READ_PHONE_STATE");
                return null;
            }
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        }
        catch (Throwable t)
        {
            Log.e("CommonUtils", "get device id error", t);
            return null;
        }
        return deviceId;
    }

    public static boolean hasPermission(Context context, String permission)
    {
        boolean result = false;
        try
        {
            PackageManager localPackageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // checkPermission is asked about the app's own package, so this reports whether the
            // app itself holds the permission. Any exception gives false.
            if (PackageManager.PERMISSION_GRANTED == localPackageManager.checkPermission(permission, packageName)) {
                result = true;
            }
        }
        catch (Throwable t)
        {
            Log.e("CommonUtils", "checkPermission error", t);
        }
        return result;
    }

    public static String getMacAddress(Context context)
    {
        // Never returns null, because a missing address becomes the default 02:00:00:00:00:00. An
        // empty string from getWifiMacAddress is passed through as is.
        String macAddress = getWifiMacAddress(context);
        if (macAddress != null) {
            return macAddress;
        }
        return "02:00:00:00:00:00";
    }

    private static String getWifiMacAddress(Context context)
    {
        String macAddr = getInterfaceMacAddress(context);
        if (macAddr != null) {
            return macAddr;
        }
        // WifiManager is consulted only when the interface lookup found nothing and
        // ACCESS_WIFI_STATE is granted. Failures return null, except a missing Wi-Fi service,
        // which returns an empty string.
        if (!hasPermission(context, "android.permission.ACCESS_WIFI_STATE"))
        {
            Log.e("CommonUtils", "Could not get permission of android.permission.ACCESS_WIFI_STATE");
            return macAddr;
        }
        try
        {
            WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                return "";
            }
            WifiInfo info = wifi.getConnectionInfo();
            return info.getMacAddress();
        }
        catch (Exception e)
        {
            Log.e("CommonUtils", "get wifi address error", e);
            return macAddr;
        }
    }

    private static String getInterfaceMacAddress(Context context)
    {
        try
        {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            Iterator<NetworkInterface> localIterator = all.iterator();
            while (localIterator.hasNext())
            {
                NetworkInterface nif = localIterator.next();
                // Only the interface named wlan0 counts. If it has no hardware address, null is
                // returned without checking any other interface.
                if (nif.getName().equalsIgnoreCase("wlan0"))
                {
                    byte[] macbytes = nif.getHardwareAddress();
                    if (macbytes == null) {
                        return null;
                    }
                    StringBuilder result = new StringBuilder();
                    int len = macbytes.length;
                    for (int i = 0; i < len; i++) {
                        // Each byte becomes two uppercase hex digits followed by a colon, and the
                        // final colon is removed afterwards. For example, bytes 0x02 and 0x1A give
                        // 02:1A.
                        result.append(String.format("%02X:", macbytes[i]));
                    }
                    if (result.length() > 0) {
                        result.deleteCharAt(result.length() - 1);
                    }
                    return result.toString();
                }
            }
        }
        catch (SocketException e)
        {
            Log.e("CommonUtils", "getMacAddrByInterface error", e);
        }
        return null;
    }
}
