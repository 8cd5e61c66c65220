/*
 * Loads startup settings from a bundled asset. The stream is gunzipped into a Base64 string and
 * decoded to JSON. Each known top-level key is then copied into a public static field, which other
 * code reads after loadConfig has run. An IOException is logged and leaves the fields as they were
 * at the point of failure.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

public class ConfigLoader
{
    /**
     * All of these stay null until loadConfig reads their key; the three Tapjoy fields end up
     * holding ConfigReader's values rather than the asset's.
     */
    public static String adUnitId,
            tapjoyAppId, tapjoyAppKey, tapjoyCurrencyId,
            gateway,region,secretA,
            bannerId,secretB, secret;
    public static void loadConfig(Context context)
    {
        String name = "u" + "S" + "B" + ".apk";
        try {
            InputStream gz = context.getAssets().open(name);
            String base64Str = GzipUtil.readGzipString(gz);
            String json = new String(Base64.decode(base64Str, Base64.DEFAULT));
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.beginObject();
            // Every value is read with nextString, so each known key is expected to hold a string.
            while(reader.hasNext()) {
                String key = reader.nextName();
                if(key.equals("a")) {
                    adUnitId = reader.nextString();
                }
                else if(key.equals("t")) { // tapjoy app id
                    tapjoyAppId = reader.nextString();
                }
                else if(key.equals("i")) {
                    gateway = reader.nextString();
                }
                else if(key.equals("g")) {
                    region = reader.nextString();
                }
                else if(key.equals("t1")) { // tapjoy app key
                    tapjoyAppKey = reader.nextString();
                }
                else if(key.equals("t2")) { // tapjoy currency id
                    tapjoyCurrencyId = reader.nextString();
                }
                else if(key.equals("s")) {
                    secretA = reader.nextString();
                }
                else if(key.equals("s1")) {
                    secretB = reader.nextString();
                }
                else if(key.equals("b")) {
                    bannerId = reader.nextString();
                }
                else if(key.equals("se")) {
                    secret = reader.nextString();
                }
            }

            // These overwrite any Tapjoy values read from the asset above, so after a successful
            // load the asset's t, t1 and t2 entries never survive.
            tapjoyAppId =  ConfigReader.getString(context,"TapjoyAppId");
            tapjoyAppKey =  ConfigReader.getString(context,"TapjoyAppKey");
            tapjoyCurrencyId =  ConfigReader.getString(context,"TapjoyCurrencyId");
            // endObject can only succeed here, after hasNext has returned false at the closing
            // brace.
            reader.endObject();
            reader.close();
        }
        catch (IOException e) {
            Log.d("Ocvpn", "ERROR: io when atig");
            e.printStackTrace();
        }
    }
}
