/*
 * Defines the extras that carry a purchase request between components, with paired set and get
 * methods so sender and receiver share each key name. The pay item travels as Gson JSON under
 * payItemGson. getPayItem tries that first and falls back to the older Serializable payItem extra.
 * Other values are plain extras that read back as null when absent, except payType, which defaults
 * to 2. The callbackUrl, paypalUrl and Fortumo setters have no matching getter here.
 */
package com.calletro.ocvpnaio;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;

public class PayIntentUtils {
    @Deprecated
    public static AioPayItem getSerializedPayItem(Intent intent) {
        try {
            // getSerializableExtra returns null when the extra is absent, and the cast throws if
            // the extra holds another type. The catch turns any such error into a logged null.
            return (AioPayItem) intent.getSerializableExtra("payItem");
        } catch (Exception e) {
            Log.e("PayIntentUtils", "getPayItem error", e);
            e.printStackTrace();
        }
        return null;
    }

    public static AioPayItem getPayItem(Intent intent) {
        // The JSON copy wins when an intent carries both forms, and null comes back only when
        // neither form yields an item.
        final AioPayItem item = getPayItemFromGson(intent);
        if (item != null) return item;
        return getSerializedPayItem(intent);
    }

    private static AioPayItem getPayItemFromGson(Intent intent) {
        final String json = intent.getStringExtra("payItemGson");
        // An absent extra returns null so the Serializable form is tried next. Malformed JSON is
        // not caught here, so Gson's exception reaches the caller.
        if (json == null) return null;
        final Gson gson = new Gson();
        return gson.fromJson(json, AioPayItem.class);
    }

    public static int getPayType(Intent intent) {
        return intent.getIntExtra("payType", 2);
    }

    public static String getPayload(Intent intent) {
        return intent.getStringExtra("payload");
    }

    public static String getUserName(Intent intent) {
        return intent.getStringExtra("userName");
    }

    public static String getBonusCode(Intent intent) {
        return intent.getStringExtra("bonusCode");
    }

    public static String getPayloadUrl(Intent intent) {
        return intent.getStringExtra("payloadUrl");
    }

    public static String getConsumePayUrl(Intent intent) {
        return intent.getStringExtra("consumePayUrl");
    }

    public static String getConsumePayMultiUrl(Intent intent) {
        return intent.getStringExtra("consumePayMultiUrl");
    }

    public static String getPackageName(Intent intent) {
        return intent.getStringExtra("packageName");
    }

    public static String getGoogleWalletKey(Intent intent) {
        return intent.getStringExtra("googleWalletKey");
    }

    public static String getPingppChargeUrl(Intent intent) {
        return intent.getStringExtra("pingppChargeUrl");
    }

    public static String getRootUrl(Intent intent) {
        return intent.getStringExtra("rootUrl");
    }

    public static String getAppVCode(Intent intent) {
        return intent.getStringExtra("appVCode");
    }

    public static void setPayItem(Intent intent, AioPayItem item) {
        final Gson gson = new Gson();
        // Only the JSON form is written, which getPayItem reads before the deprecated path.
        intent.putExtra("payItemGson", gson.toJson(item));
    }

    public static void setPayType(Intent intent, int payType) {
        intent.putExtra("payType", payType);
    }

    public static void setPayload(Intent intent, String payload) {
        intent.putExtra("payload", payload);
    }

    public static void setCallbackUrl(Intent intent, String callbackUrl) {
        intent.putExtra("callbackUrl", callbackUrl);
    }

    public static void setUserName(Intent intent, String userName) {
        intent.putExtra("userName", userName);
    }

    public static void setBonusCode(Intent intent, String bonusCode) {
        intent.putExtra("bonusCode", bonusCode);
    }

    public static void setPayloadUrl(Intent intent, String payloadUrl) {
        intent.putExtra("payloadUrl", payloadUrl);
    }

    public static void setConsumePayUrl(Intent intent, String consumePayUrl) {
        intent.putExtra("consumePayUrl", consumePayUrl);
    }

    public static void setConsumePayMultiUrl(Intent intent, String consumePayMultiUrl) {
        intent.putExtra("consumePayMultiUrl", consumePayMultiUrl);
    }

    public static void setPaypalUrl(Intent intent, String paypalUrl) {
        intent.putExtra("paypalUrl", paypalUrl);
    }

    public static void setPackageName(Intent intent, String packageName) {
        intent.putExtra("packageName", packageName);
    }


    public static void setFortumoServiceId(Intent intent, String serviceId) {
        intent.putExtra("fortumoServiceId", serviceId);
    }

    public static void setFortumoAppSecret(Intent intent, String appSecret) {
        intent.putExtra("fortumoAppSecret", appSecret);
    }

    public static void setGoogleWalletKey(Intent intent, String walletKey) {
        intent.putExtra("googleWalletKey", walletKey);
    }

    public static void setPingppChargeUrl(Intent intent, String chargeUrl) {
        intent.putExtra("pingppChargeUrl", chargeUrl);
    }

    public static void setRootUrl(Intent intent, String rootUrl) {
        intent.putExtra("rootUrl", rootUrl);
    }

    public static void setAppVCode(Intent intent, String vcode) {
        intent.putExtra("appVCode", vcode);
    }
}
