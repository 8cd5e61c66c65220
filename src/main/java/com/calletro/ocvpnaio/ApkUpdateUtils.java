/*
 * Checks an update server for a newer build of an installed package, downloads that APK to
 * external storage and offers to install it. checkForUpdate reads the installed version and passes
 * it to checkRemoteUpdate, which queries the main server. If that request fails or names no
 * matching package, the code walks a decrypted list of fallback URLs one at a time, and each
 * asynchronous callback starts the next request. A single UpdateState flag, shared by all these
 * callbacks, ends the chain once any server answers for the package. downloadIfNewer decides
 * whether to fetch, downloadApk reuses a cached APK or downloads a new one, and promptUpdate shows
 * the install dialog only when the APK's signatures match those of the installed package.
 */
package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import co.azoedream.via.org.full.R;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.http.Header;

public class ApkUpdateUtils {

    /**
     * A null packageName means the calling app's own package. The installed version code and name
     * become the request sent to the server. fromPackageName records the app doing the check,
     * which can differ from the package being checked.
     */
    public static void checkForUpdate(final Context context, String packageName){
        if(packageName==null){
            packageName = context.getApplicationContext().getPackageName();
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            // For a package that is not installed, getPackageInfo throws NameNotFoundException,
            // which is caught below, so no request is sent.
            if(packageInfo==null)
                return;
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;
            final ApkUpdateInfo requestInfo = new ApkUpdateInfo();
            requestInfo.packageName = packageName;
            requestInfo.versionCode = versionCode;
            requestInfo.versionName = versionName;
            requestInfo.fromPackageName = AppConfig.getAppPackageName();

            // One UpdateState is shared by the main request and every fallback request, so a match
            // on any server ends the search.
            final UpdateState state = new UpdateState();
            checkRemoteUpdate(context, requestInfo, state);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the installed version as query parameters to the /checkupdate endpoint under
     * AioConfig.serverUrl and expects one JSON object shaped like ApkUpdateInfo.
     */
    private static void checkRemoteUpdate(final Context context, final ApkUpdateInfo requestInfo, final UpdateState state){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("packageName", requestInfo.packageName);
        params.put("versionCode", ""+requestInfo.versionCode);
        params.put("versionName", requestInfo.versionName);
        params.put("fromPackageName", requestInfo.fromPackageName);
        // Each request may take up to five minutes. Zero retries means a failing main server leads
        // straight to the fallback list instead of being asked again.
        client.setTimeout(5*60*1000);
        client.setMaxRetriesAndTimeout(0, 2000);
        client.get(AioConfig.serverUrl + "/checkupdate", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(statusCode == 200){
                    try{
                        String responseStr = new String(response);
                        ApkUpdateInfo newInfo = new Gson().fromJson(responseStr, ApkUpdateInfo.class);
                        if(newInfo!=null && newInfo.packageName!=null){
                            // The package name in the reply is trimmed and compared without regard
                            // to case. A reply for any other package is ignored, and the fallbacks
                            // are tried.
                            if(newInfo.packageName.trim().equalsIgnoreCase(requestInfo.packageName)){
                                // found is set before downloadIfNewer runs, so the fallbacks are
                                // skipped even when the reply says no update is needed or the
                                // download later fails.
                                state.found = true;
                                downloadIfNewer(context, newInfo, requestInfo);
                            }
                        }
                    }catch(Exception e ){
                        e.printStackTrace();
                    }finally {
                        // Calling the fallback from finally covers both a non-matching reply and a
                        // parse error. For example, a body that is not JSON makes Gson throw and
                        // still ends up here.
                        if(!state.found){
                            Log.d("ApkUpdateUtils", "remote not found now try fallback");
                            checkFallbackServers(context, requestInfo, state);
                        }
                    }

                } else if(!state.found){
                    Log.d("ApkUpdateUtils", "remote not found now try fallback");
                    checkFallbackServers(context, requestInfo, state);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.d("ApkUpdateUtils", "remote onFailure now try fallback");
                checkFallbackServers(context, requestInfo, state);
            }
        });
    }

    /**
     * newApk comes from a server reply and curApk from the installed package. A null reply or a
     * disabled update returns without doing anything.
     */
    public static void downloadIfNewer(Context context, ApkUpdateInfo newApk, ApkUpdateInfo curApk){
        if(newApk==null)
            return;
        if(!newApk.updateEnable){
            return;
        }
        // An update is needed when the offered code is higher, or when forceUpdate is set and the
        // codes differ. Example: installed 12, offered 10 with forceUpdate gives 10 > 12 false but
        // 10 != 12 true, so version 10 is fetched. The same offer without forceUpdate is ignored,
        // and equal codes never download.
        boolean needUpdate = newApk.versionCode > curApk.versionCode ||
                (newApk.forceUpdate && curApk.versionCode!=newApk.versionCode);
        if(needUpdate){
            try {
                downloadApk(context, newApk, curApk);
            }
            catch (Exception e){
                // Exceptions from downloadApk, including a version file that does not hold an
                // integer, are logged and swallowed here, so the HTTP callback that called this
                // carries on.
                Log.d("ApkUpdateUtils", "error download apk");
            }
        }
    }

    // Falls back to the bundled list of update servers, tried one after another.
    private static void checkFallbackServers(final Context context, final ApkUpdateInfo requestInfo, final UpdateState state){
        // The iterator passed along holds the position in the list, so each callback resumes at
        // the next URL. An empty list, which is what a failed decryption returns, ends the search
        // at once.
        List<String> fallbackServers = getFallbackServers();
        checkNextFallbackServer(context ,requestInfo, fallbackServers.iterator(), state);
    }

    private static void checkNextFallbackServer(final Context context, final ApkUpdateInfo requestInfo, final Iterator<String> fallbackServersIt, final UpdateState state){
        // Running out of URLs is the only point where a search that never matched stops.
        if(!fallbackServersIt.hasNext()){
            return;
        }
        final String url = fallbackServersIt.next();
        checkFallbackServer(context, url, requestInfo, fallbackServersIt, state);
    }

    /**
     * Each fallback URL is fetched as is, with no query parameters. It must return a JSON object
     * whose infos array holds ApkUpdateInfo entries, possibly for several packages.
     */
    private static void checkFallbackServer(final Context context, String url, final ApkUpdateInfo requestInfo, final Iterator<String> fallbackServersIt, final UpdateState state){
        Log.d("ApkUpdateUtils", "checkFallbackServer ");
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(5*60*1000);
        client.setMaxRetriesAndTimeout(0, 2000);
        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(statusCode == 200){
                    try{
                        String responseStr = new String(response);
                        JsonParser parser = new JsonParser();
                        JsonObject root = parser.parse(responseStr).getAsJsonObject();
                        if(root.has("infos")){
                            JsonArray infos = root.get("infos").getAsJsonArray();
                            Iterator<JsonElement> itInfos = infos.iterator();
                            while (itInfos.hasNext()) {
                                JsonElement r = itInfos.next();
                                ApkUpdateInfo newInfo = new Gson().fromJson(r, ApkUpdateInfo.class);
                                // Entries are skipped once a match has been found, and also when
                                // they are null or have no package name.
                                if(state.found || newInfo == null || newInfo.packageName == null){
                                    continue;
                                }
                                // The first entry whose trimmed name equals the requested package,
                                // ignoring case, wins. Later entries for the same package are
                                // never looked at.
                                if(newInfo.packageName.trim().equalsIgnoreCase(requestInfo.packageName)){
                                    state.found = true;
                                    downloadIfNewer(context, newInfo, requestInfo);
                                    break;
                                }
                            }
                        }
                    }catch(Exception e ){
                        e.printStackTrace();
                    }finally {
                        // A missing infos key, a list with no match, or a parse error all move on
                        // to the next URL. So do a non-200 success and the failure callback below.
                        if(!state.found) {
                            checkNextFallbackServer(context, requestInfo, fallbackServersIt, state);
                        }
                    }

                } else if(!state.found) {
                    checkNextFallbackServer(context, requestInfo, fallbackServersIt, state);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                checkNextFallbackServer(context, requestInfo, fallbackServersIt, state);
            }
        });
    }



    /**
     * Mutable flag shared by all the callbacks of one update check. The shown code only ever sets
     * it to true.
     */
    static class UpdateState{
        boolean found = false;
    }

    /**
     * Keeps one cached APK per package, next to a .version file that holds the version code the
     * APK was downloaded for. If the recorded code equals the offered one and the APK is still
     * present, the prompt is shown without downloading. Otherwise the old APK is deleted and a
     * fresh copy is fetched from updateUrl.
     */
    private static void downloadApk(Context context, final ApkUpdateInfo newApk, final ApkUpdateInfo curApk){
        final File versionFile = getVersionFile(context, newApk.packageName);
        final File apkFile = getApkFile(context, newApk.packageName);
        // Starts at -999 so that, without a .version file, the cache check below fails for any
        // ordinary version code.
        int lastVersionCode = -999;
        try {
            if(versionFile.exists()) {
                String str = FileUtils.readFileToString(versionFile);
                // A version file that does not hold an integer makes parseInt throw
                // NumberFormatException. It is not caught here and reaches the handler in
                // downloadIfNewer.
                lastVersionCode = Integer.parseInt(str);
            }

            if(lastVersionCode == newApk.versionCode && apkFile.exists()) {
                promptUpdate(context, apkFile, newApk, curApk);
                return;
            }
            FileUtils.deleteQuietly(apkFile);
            Log.d("ApkUpdateUtils", "start download ");
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // The download request carries the user's uid and this app's package name as
            // parameters.
            params.add("uid",AppConfig.instance.getUid());
            params.add("packageName", AppConfig.getAppPackageName());
            // Allows two hours per attempt and three retries five seconds apart, unlike the JSON
            // checks, which get a single attempt.
            client.setTimeout(2*60*60*1000);
            client.setMaxRetriesAndTimeout(3, 5000);
            // The pattern ".*" lets BinaryHttpResponseHandler accept a response of any content
            // type.
            client.get(newApk.updateUrl, params, new BinaryHttpResponseHandler(new String[]{".*"}) {
                boolean finished = false;

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    if(statusCode == 200){
                        try {
                            FileUtils.writeByteArrayToFile(apkFile, binaryData);
                            // The version file is written only after the APK bytes are saved. On
                            // an IOException it is deleted, so the next check downloads again
                            // instead of trusting a partial file.
                            FileUtils.writeStringToFile(versionFile, ""+newApk.versionCode);
                            promptUpdate(context, apkFile, newApk, curApk);
                            Log.d("ApkUpdate","finish download");
                        } catch (IOException e) {
                            e.printStackTrace();
                            FileUtils.deleteQuietly(versionFile);
                        }
                    } else {
                        Log.d("ApkUpdate", "onSuccess but not statusCode " + statusCode);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    Log.d("ApkUpdate", "onFailure download " + statusCode);
                }

                @Override
                public void onFinish(){
                    Log.d("ApkUpdate", "onFinish download");
                }

            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system package installer on the file through a file URI. FLAG_ACTIVITY_NEW_TASK
     * lets this start from a context that is not an activity.
     */
    private static void installApk(Context context, File apkFile){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Both cache files sit in one folder on external storage and are named after the package. For
     * package a.b they are a.b.version and a.b.apk.
     */
    private static File getVersionFile(Context context, String packageName){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ocvpnaio/update/"+packageName+".version";
        return new File(path);
    }

    private static File getApkFile(Context context, String packageName){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ocvpnaio/update/"+packageName+".apk";
        return new File(path);
    }

    /**
     * Returns true only when the archive declares exactly packageName and its signature set equals
     * that of the installed package of that name. Signatures are compared as sets, so their order
     * does not matter. A missing or empty signature array, an archive that cannot be read, or any
     * exception gives false.
     */
    private static boolean matchesInstalledPackage(Context context, File apkFile, String packageName){
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if(archive == null || archive.signatures == null || archive.signatures.length == 0
                    || packageName == null || !packageName.equals(archive.packageName)){
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if(installed == null || installed.signatures == null || installed.signatures.length == 0){
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The match is checked once before the dialog is shown and again when OK is pressed, so a file
     * replaced in between is not installed. Either mismatch deletes the APK.
     */
    private static void promptUpdate(final Context context, final File apkFile, final ApkUpdateInfo newApk, final ApkUpdateInfo curApk){
        if(!matchesInstalledPackage(context, apkFile, curApk.packageName)){
            Log.d("ApkUpdateUtils", "downloaded apk does not match installed package");
            FileUtils.deleteQuietly(apkFile);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.apk_update_message);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(!matchesInstalledPackage(context, apkFile, curApk.packageName)){
                    FileUtils.deleteQuietly(apkFile);
                    return;
                }
                installApk(context,apkFile);
                // The update is reported after the installer is launched, not after the install
                // completes.
                ApiRequests.logApkUpdate(newApk, curApk);
            }
        });
        builder.create().show();
    }

    // Decrypts the bundled JSON list of fallback update servers.
    public static List<String> getFallbackServers(){
        // Every exception below is only logged, so a failure returns whatever the list holds at
        // that point. That is an empty list when decryption itself fails.
        List<String> fallbackServers = new ArrayList<>();
        String path = "icomeig";
        String inp = path+"o";
        byte[] rawKey = inp.getBytes();
        // The key bytes come from the platform default charset and drive an ARCFOUR stream cipher,
        // so the plaintext is as long as the hex-decoded input.
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "RC4");
        byte[] clear = new byte[0];
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            String hex = "b8f2dc247aa5e6b997f2e1358dbfaa2271ba1ad8bff9578186a516192df6bd3762038fbc4af1c72c96c3a9644d73059dbafa085a5f351999cd8fe20e76c4c6b5778bbb050e330e3fa23201d346f171f8abc787c76c9aecc22936e07fca2f0ff139274360d1902c4be46b0250e637bf306292247b2a9edf2c26522067c12f2dfeaaafbba520b6019e71bb39a215f62b878ef441af9a338afd79a271b6e5ef63fea989d0591681057cebbc734cc32c952b943c072579fc10afda032773763a32b78eead4a224ce1f99cc6367a276f9f410e0f3a5df83a19dd7b9b134926fe4b07746223c5a6c6086284244ef405d5188b559efdc2f0da964fa4e571a94553e431acdf84e607a21143633a7f6287bdb01243f12ab2f70b0bae9c95c6097e5c377ceb717c06fae829e6a653daa1419b2091ebb35c05c82a0767e20e4f261af792f7855fdd1ba79964350441554772ef107c3fe44a026058fdcf6136b8ec9733712862af566e37ee30d7fcd61518a8c920b69acb87516259d775e038b824deeb5788b6cd60b32d9408e8bfe6c5b09324032fba05622289489f3f221f90af532557b7017291c48815e8246f24a046f9d8f";
            // Hex.decodeHex turns each pair of hex characters into one byte. An odd-length or
            // non-hex string throws DecoderException.
            clear = cipher.doFinal(Hex.decodeHex(hex.toCharArray()));
            String json = new String(clear);
            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(json).getAsJsonObject();
            // The plaintext must be a JSON object whose ups array holds URL strings, which are
            // kept in their order. A non-string element throws, and the URLs added before it are
            // still returned.
            JsonArray servers = root.get("ups").getAsJsonArray();
            Iterator<JsonElement> itServers = servers.iterator();
            while(itServers.hasNext()){
                JsonElement s = itServers.next();
                fallbackServers.add(s.getAsString());
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        return fallbackServers;

    }

}
