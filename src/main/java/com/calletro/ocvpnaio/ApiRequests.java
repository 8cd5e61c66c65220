package com.calletro.ocvpnaio;

import android.os.Handler;
import android.util.Log;

import co.azoedream.via.org.full.R;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network request helpers for various APIs
 *
 */

public class ApiRequests {
    /**
     * For a registration, it sends the device id (only when mustRegister) and the locale; for a
     * login, it sends the local address instead. A quick account's password is sent as given, and
     * any other password is first Base64-encoded with encodeCredential.
     */
    public static void registerUser(boolean isQuick, String userName, String password,
                                    boolean isRegister, ResponseHandlerInterface res){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams sendParams = new RequestParams();
        if(isRegister && AppConfig.instance.mustRegister()){
            sendParams.put("androidId",AppConfig.instance.getDeviceId());
        }
        if(isRegister){
            String locale = Locale.getDefault().toString();
            sendParams.put("locale", locale);
        }else {
            sendParams.put("ip", AppConfig.instance.getLocalhost());
        }

        sendParams.put("register",""+isRegister);
        sendParams.put("userName", userName);
        if(isQuick){
            sendParams.put("password", password);
        }else {
            sendParams.put("password", ApiRequests.encodeCredential(password));
        }

        sendParams.put("packageName", AppConfig.getAppPackageName());
        sendParams.put("uid", AppConfig.instance.getUid());
        sendParams.put("sessionId", AppConfig.instance.generateRandomSuffix());
        client.setTimeout(120000);
        client.setMaxRetriesAndTimeout(3, 2000);
        client.get(AioConfig.serverUrl + "/user/register", sendParams, res);
    }

    /**
     * Asks the root server to connect on behalf of the named seed server. It makes no retries, so
     * a failure reaches res after one 30-second attempt.
     */
    public static void connectRoot(ShadowSocksServer srv, ResponseHandlerInterface res){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        if(AppConfig.loggedIn) {
            params.put("userName", AppConfig.accountName);
            params.put("password", AppConfig.accountPwd);
        }
        params.put("seedServer", srv.hostName);
        params.put("rootServer", AioConfig.serverUrl);
        params.put("packageName", AppConfig.getAppPackageName());
        client.setMaxRetriesAndTimeout(0, 0);
        client.setTimeout(30000);
        client.get(AioConfig.serverUrl + "/connroot", params, res);
    }

    /**
     * Goes straight to the server host rather than through the root. It uses getPortSuffix, which
     * ignores the CN check that buildServerUrl applies, so any non-80 cnSeedPort is appended here.
     */
    public static void connectServer(ShadowSocksServer srv, ResponseHandlerInterface res){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        if(AppConfig.loggedIn) {
            params.put("userName", AppConfig.accountName);
            params.put("password", AppConfig.accountPwd);
        }
        params.put("rootServer", AioConfig.serverUrl);
        params.put("packageName", AppConfig.getAppPackageName());
        client.setMaxRetriesAndTimeout(0, 0);
        client.setTimeout(30000);
        String suffix = AioConfig.getPortSuffix();
        client.get("http://" + srv.hostName + suffix + "/ocvpnaio/conn", params, res);
    }

    /**
     * The user name comes from the caller, while the password is read from AppConfig and is added
     * only while logged in.
     */
    public static void disconnectRoot(String server, String userName){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        if(AppConfig.loggedIn){
            params.put("password", AppConfig.accountPwd);
        }
        params.put("userName",userName);
        params.put("seedServer", server);
        params.put("rootServer", AioConfig.serverUrl);
        params.put("packageName", AppConfig.getAppPackageName());
        client.setMaxRetriesAndTimeout(0,0);
        client.setTimeout(30000);
        client.get(AioConfig.serverUrl + "/disconnectroot", params, new AioJsonHandler());
    }

    /**
     * Same parameters as disconnectRoot minus seedServer, but sent to the server itself through
     * buildServerUrl.
     */
    public static void disconnectServer(String server, String userName){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        if(AppConfig.loggedIn){
            params.put("password", AppConfig.accountPwd);
        }

        params.put("userName",userName);
        params.put("rootServer", AioConfig.serverUrl);
        params.put("packageName", AppConfig.getAppPackageName());
        client.setMaxRetriesAndTimeout(0,0);
        client.setTimeout(30000);
        client.get(buildServerUrl(server, "/disconnect"), params, new AioJsonHandler());
    }

    /**
     * Base64 of the string's bytes in the platform default charset; for example "abc" becomes
     * "YWJj".
     */
    public static String encodeCredential(String credential){
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(credential.getBytes()),
                org.apache.commons.codec.Charsets.toCharset("UTF-8"));
    }

    /**
     * Fire-and-forget: on success, userExpire is stored through AppConfig.setExpireTime, and a
     * missing field is only logged.
     */
    public static void fetchUserExpire() {
        requestUserExpire(new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    AppConfig.setExpireTime(response.getLong("userExpire"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    public static void requestUserExpire(ResponseHandlerInterface res){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userName", AppConfig.accountName);
        params.put("password", AppConfig.accountPwd);
        client.get(AioConfig.serverUrl+ "/user/expire", params, res);
    }

    /**
     * bonusCode is sent only when it is non-empty, while couponCode is sent whenever it is
     * non-null, even if empty.
     */
    public static void requestPayload(final String sku, String bonusCode, String couponCode,
                                      ResponseHandlerInterface res){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sku", sku);
        if(bonusCode != null && !bonusCode.equals("")){
            params.put("bonusCode", bonusCode);
        }
        params.put("userName",AppConfig.accountName);
        if(couponCode != null){
            params.put("couponCode", couponCode);
        }
        params.put("packageName", AppConfig.getAppPackageName());
        client.get(AioConfig.serverUrl + "/payload", params, res);
    }

    /**
     * Allows up to ten retries 1500 ms apart with a 300-second timeout. It then passes the same
     * params object to sendAliveLog, which adds its own fields to it.
     */
    public static void keepAlive(final String server, String userName, String password){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        params.put("password", password);
        params.put("rootServer", AioConfig.serverUrl);
        params.put("packageName", AppConfig.getAppPackageName());
        client.setMaxRetriesAndTimeout(10,1500);
        client.setTimeout(300000);
        client.get(buildServerUrl(server, "/alive"), params, new AioJsonHandler());
        sendAliveLog(server, userName, password, params);
    }

    public static void reportAlive(String server, String userName, String password) {
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        params.put("password", password);
        params.put("rootServer", AioConfig.serverUrl);
        params.put("packageName", AppConfig.getAppPackageName());
        sendAliveLog(server, userName, password, params);
    }

    /**
     * serverIp and seedServer both carry the server argument. The "user" field always comes from
     * AppConfig.accountName, not from the userName argument, and "password" is put again with the
     * same value.
     */
    public static void sendAliveLog(String server, String userName, String password, RequestParams params) {
        AsyncHttpClient client = new AsyncHttpClient();
        params.put("serverIp", server);
        params.put("seedServer", server);
        params.put("user", AppConfig.accountName);
        params.put("password", password);
        client.setMaxRetriesAndTimeout(6,1500);
        client.setTimeout(30000);
        client.get(AioConfig.serverUrl + "/alivelog", params, new AioJsonHandler());
    }

    static String buildServerUrl(String server, String apiUrl) {
        String suffix = AioConfig.getPortSuffixFor(server);
        return "http://" + server + suffix + "/ocvpnaio" + apiUrl;
    }

    public static void exchangePoints(String androidId, int exchangeType, String couponCode,
                                      ResponseHandlerInterface res) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userName",AppConfig.accountName);
        params.put("exchangeType",""+exchangeType);
        params.put("androidId",androidId);
        // The couponCode argument is sent under the name bonusCode.
        params.put("bonusCode", couponCode);
        client.setMaxRetriesAndTimeout(5,2000);
        client.get(AioConfig.serverUrl+"/exchange",params,res);
    }

    public static void fetchPoints(String androidId, ResponseHandlerInterface res) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(3,1000);
        RequestParams params = new RequestParams();
        params.put("androidId", androidId);
        client.get(AioConfig.serverUrl + "/points", params, res);
    }

    public static void fetchPointsAndStore(String androidId) {
        fetchPoints(androidId, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    AppConfig.setPoints(response.getInt("points"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    public static void changePassword(String newPwd, ResponseHandlerInterface res){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userName",AppConfig.accountName);
        params.put("password",AppConfig.accountPwd);
        params.put("newPassword",newPwd);
        // Three retries only 20 ms apart.
        client.setMaxRetriesAndTimeout(3,20);
        client.get(AioConfig.serverUrl+"/user/changepwd", params, res);
    }

    public static void fetchUserBonus(ResponseHandlerInterface res){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams paramsBonus = new RequestParams();
        paramsBonus.put("userName",AppConfig.accountName);
        client.get(AioConfig.serverUrl+"/userbonus",paramsBonus,res);
    }

    public static void fetchBonusUse(ResponseHandlerInterface res){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams paramsBonus = new RequestParams();
        paramsBonus.put("userName",AppConfig.accountName);
        client.get(AioConfig.serverUrl+"/bonususe",paramsBonus,res);
    }

    public static void fetchPayItems(AsyncHttpResponseHandler res) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(3, 1000);
        client.setTimeout(120000);
        client.get(AioConfig.serverUrl+"/payitems",res);
    }

    /**
     * Stores the parsed list in PayActivity.payItems. If "payItems" is missing, the field is set
     * to null.
     */
    public static void fetchPayItemsList() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(3, 1000);
        client.setTimeout(120000);
        client.get(AioConfig.serverUrl+"/payitems",new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject response) {
                Gson gson = new Gson();
                Type itemsType = new TypeToken<List<AioPayItem>>(){}.getType();
                List<AioPayItem> items = null;
                try {
                    items = gson.fromJson(response.getString("payItems"), itemsType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PayActivity.payItems = items;
            }
        }));
    }

    /**
     * The stored PayPal record is deleted only when the server answers "res" equal to "success",
     * ignoring case. Any other answer, a failure or a timeout leaves the record in
     * PaypalPaymentStore.
     */
    public static void payPaypal(final PaypalPaymentStore.PaymentRecord record){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(10,2000);
        RequestParams params = new RequestParams();
        params.put("paymentId",record.paymentId);
        params.put("currency", record.currency);
        params.put("payload",record.payload);
        params.put("userName",record.userName);
        client.setTimeout(500000);
        client.get(AioConfig.serverUrl + "/paypal", params, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    if(response != null) {
                        String res = response.getString("res");
                        if (res.equalsIgnoreCase("success")) {
                            PaypalPaymentStore.deleteRecord(record.paymentId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    public static void fetchCoupon(final AioActivity act){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(3,3000);
        client.setTimeout(120000);
        RequestParams params = new RequestParams();
        client.get(AioConfig.serverUrl+"/coupon",params, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject response) {
                Gson gson = new Gson();
                SingleCoupon coupon = gson.fromJson(response.toString(), SingleCoupon.class);
                AppConfig.coupon = coupon;
                if(AppConfig.payActivity != null){
                    AppConfig.payActivity.refreshPayItems();
                }

                // Stops before any dialog when no expiry time is known, or when it is later than
                // the current time minus this constant. The coupon is still stored and the pay
                // screen refreshed above.
                if(AppConfig.expireTime == null || AppConfig.expireTime > System.currentTimeMillis() - 1702967296L){
                    return;
                }

                if(AppConfig.instance.shouldSkipCoupon(coupon)) return;
                CouponDialog.showCouponDialog(act);
                // The notification follows the dialog after delayShowSeconds, for example 5
                // seconds becomes 5000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        act.showCouponNotification();
                    }
                }, coupon.delayShowSeconds * 1000);
            }
        }));
    }

    public static void fetchAnnouncement(final AioActivity act){
        // When announcements are disabled, no request is made at all.
        if(AppConfig.instance.isAnnouncementDisabled()) return;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(3,3000);
        client.setTimeout(120000);
        RequestParams params = new RequestParams();

        client.get(AioConfig.serverUrl+"/announcement",params, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject response) {
                Gson gson = new Gson();
                Announcement announce = gson.fromJson(response.toString(), Announcement.class);
                AnnouncementDialog.showAnnouncement(announce, act);
            }
        }));
    }

    /**
     * The success path and the failure path show the same toast, so the user sees the same message
     * either way.
     */
    public static void sendPasswordReset(String mailAddr, final AccountActivity activity) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(120000);
        RequestParams params = new RequestParams();
        params.add("mailAddr", mailAddr);
        params.add("locale", Locale.getDefault().toString());
        params.add("packageName", AppConfig.getAppPackageName());
        params.add("appName", activity.getResources().getString(R.string.app_name));
        client.get(AioConfig.serverUrl + "/sendpwdreset", params,
                new AioJsonHandler(new AioJsonHandler.SuccessListener() {
                    @Override
                    public void onResult(JSONObject response) {
                        activity.showToast(R.string.pwd_reset_sent);
                    }
                }, new AioJsonHandler.FailureListener() {
                    @Override
                    public void onError() {
                        activity.showToast(R.string.pwd_reset_sent);
                    }
                }));
    }

    public static void sendConnLog(String server) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("serverIp", server);
        params.put("user", AppConfig.accountName);
        client.setMaxRetriesAndTimeout(2, 1500);
        client.setTimeout(30000);
        client.get(AioConfig.serverUrl + "/connlog", params, new AioJsonHandler());
    }

    public static void logApkUpdate(ApkUpdateInfo updateInfo, ApkUpdateInfo oldApkInfo) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userName", AppConfig.accountName);
        params.put("packageName", oldApkInfo.packageName);
        params.put("fromVersionCode", "" + oldApkInfo.versionCode);
        params.put("toVersionCode", "" + updateInfo.versionCode);
        params.put("fromPackageName", oldApkInfo.fromPackageName);
        client.setMaxRetriesAndTimeout(1, 1500);
        client.setTimeout(30000);
        client.get(AioConfig.serverUrl + "/logapkupdate", params, new AioJsonHandler());
    }

    public static void logShare(String type) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userName", AppConfig.accountName);
        params.put("packageName", AppConfig.getAppPackageName());
        params.put("shareType", type);
        params.put("locale", Locale.getDefault().toString());
        client.setMaxRetriesAndTimeout(1, 1500);
        client.get(AioConfig.serverUrl + "/logshare", params, new AioJsonHandler());
    }

    /**
     * Sends nothing unless both speakH and speakP are present in the stat strings. The JSON
     * payload is encoded with Shuffler before being handed to SpeakSender. A non-numeric port or
     * any send error is caught and logged with the host and port.
     */
    public static void sendSpeakMessage(String cmd, String content) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("uid", AppConfig.instance.getUid());
        jsonObject.addProperty("sessionId", AppConfig.instance.generateRandomSuffix());
        jsonObject.addProperty("cmd", cmd);
        jsonObject.addProperty("clientTs", System.currentTimeMillis());
        jsonObject.addProperty("content", content);
        String ipHost = AppConfig.instance.getStatString("speakH");
        String ipPort = AppConfig.instance.getStatString("speakP");
        if (ipHost == null || ipPort == null) {
            return;
        }
        try {
            Gson gson = new Gson();
            String outMsg = Shuffler.encodeShuffled(gson.toJson(jsonObject));
            // The return value is discarded, so this call has no effect on what is sent.
            ScrambledText.decodeText(outMsg);
            SpeakSender.send(ipHost.trim(), Integer.parseInt(ipPort.trim()), outMsg);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AioAuth", "speak err" + ipHost + ipPort);
        }
    }

    /**
     * The credentials object is serialized to a string and carried as the "content" field, so it
     * ends up as JSON nested inside the outer message.
     */
    public static void registerSpeak() {
        JsonObject creds = new JsonObject();
        creds.addProperty("userName", AppConfig.accountName);
        creds.addProperty("password", AppConfig.accountPwd);
        creds.addProperty("rootUrl", AioConfig.serverUrl);
        Gson gson = new Gson();
        sendSpeakMessage("regSpeak", gson.toJson(creds));
    }
}
