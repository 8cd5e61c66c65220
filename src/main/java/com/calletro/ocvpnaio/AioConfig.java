/*
 * Loads the app's server list and tuning values and shares them through static fields that the
 * other classes read. prepareAioData runs first: it resets the retry window and takes serverUrl
 * from the manifest. Later, continuePrepare calls fetchConfig, whose callback prepareConfig
 * decodes the response, fills servers, exchangeConfigs and the timing and port values, and pushes
 * the list into the activity's adapter. loadServers is shared by the cached and live paths. On the
 * live path it uses serverCacheByGroup to carry the measured speed, ping and reach rate from
 * cached entries to their fresh counterparts.
 */
package com.calletro.ocvpnaio;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import co.azoedream.via.org.full.R;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * load config and prepare data
 *
 */

public class AioConfig {
    static List<ShadowSocksServer> servers = new ArrayList<>();
    static List<TapjoyExchangeConfig> exchangeConfigs = new ArrayList<>();
    /**
     * Default of five minutes in milliseconds; prepareConfig replaces it with freeLimitSeconds
     * times 1000.
     */
    static long freeLimitMillis = 5 * 60 * 1000;
    /**
     * Default of ten minutes; prepareConfig recomputes it from aliveRateSeconds and never sets it
     * below 60000.
     */
    static long aliveRateMillis = 10 * 60 * 1000;
    static int retryLimit = 2;
    static boolean prepared;
    static int prepareCount;
    static int speedTestPort = 218;
    /**
     * Set by resetDeadline to three minutes after the latest prepareAioData call.
     */
    static Long deadlineMillis;
    static String cnSeedPort = "80";

    static int attemptCount;

    static String serverUrl = "http://master.example/ocvpnaiomaster";
    /**
     * Keyed by groupId, so a later server with the same groupId replaces an earlier one. It is
     * filled only while reading the cache and is cleared after each live load.
     */
    static Map<String, ShadowSocksServer> serverCacheByGroup = new HashMap<>();
    static String cachedServersKey;
    static Gson gson = new Gson();
    static Map<Integer, List<String>> localeValuesByType = new HashMap<>();
    static Set<String>  seenKeys = new HashSet<>();
    static boolean flagM=false, flagN=false;
    static int countO = 0;
    static String sessionToken;
    static int auxCount;

    /**
     * Must run before any request, because every endpoint in ApiRequests is built from serverUrl.
     * If RootInit is absent from the manifest meta-data, serverUrl becomes null or empty.
     */
    public static void prepareAioData(AioActivity activity) {
        Log.d("AioData", "start to prepare aiodata");
        prepareCount += 1;
        resetDeadline();
        serverUrl = readAppMetaData(activity, "RootInit");
        if (!AioConfig.prepared) {
            PortalFinder.findPortal();
        }else if(!activity.serverFetched) {
            PortalFinder.scheduleStartup();
        }
    }

    public static void showCacheServers(AioActivity activity) {
        Log.d("AioData", "showCacheServers start");
        servers = AioConfig.loadServersCache(activity);
        if(!servers.isEmpty()){
            // The adapter is refilled while holding the list's lock, so clear and addAll are not
            // interleaved with other code that synchronizes on the same list.
            synchronized (servers){
                activity.serverAdapter.clear();
                activity.serverAdapter.addAll(servers);
                activity.serverAdapter.applySortMode(AppConfig.instance.getLastSortType());
            }
        }
        Log.d("AioData", "showCacheServers end");
    }

    /**
     * Returns an empty string when the package info or its meta-data bundle is missing; a key
     * missing from an existing bundle yields null from Bundle.getString.
     */
    public static String readAppMetaData(AioActivity activity, String attrName) {
        ApplicationInfo ai = null;
        try {
            ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (ai == null || ai.metaData == null) return "";
        return ai.metaData.getString(attrName);
    }

    /**
     * Does nothing once a config response has been handled, so repeated calls do not start a
     * second fetch.
     */
    public static void continuePrepare(AioActivity activity) {
        Log.d("AioData", "continue to prepare aiodata");
        if(activity.serverFetched){
            return;
        }
        fetchConfig(activity);
    }

    private static void resetDeadline() {
        // The long literal keeps the product in long arithmetic: 3 * 60 * 1000 = 180000 ms is
        // added to the current time.
        deadlineMillis = System.currentTimeMillis() + 3 * 60 * 1000l;
        attemptCount = 0;
    }

    private static void fetchConfig(final AioActivity activity) {
        // do load config here
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30000);
        // Up to three retries with 2000 ms between them, each under the 30-second timeout set
        // above.
        client.setMaxRetriesAndTimeout(3, 2000);
        RequestParams params = new RequestParams();
        params.add("resFlag", AppConfig.instance.getResFlag());
        client.get(serverUrl + "/config", params, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject response) {
                prepareConfig(activity, response);
            }
        }));
    }

    /**
     * Calling this has a side effect: it fills serverCacheByGroup through loadServers with
     * forCache true. loadServers relies on that when it calls this method and ignores the returned
     * list.
     */
    public static List<ShadowSocksServer> loadServersCache(AioActivity activity) {
        String str = AppConfig.instance.getServerCache();
        if (str != null) {
            Log.d("AioData", "load servers cache");
            return loadServers(activity, str, true);
        }
        return new ArrayList<>();
    }

    /**
     * Only JSONException is caught at this level, so a Gson parse error or a missing required key
     * ("servers", "freeLimitSeconds", "aliveRateSeconds", "exchangeConfigs") propagates to the
     * caller.
     */
    protected static void prepareConfig(AioActivity activity, JSONObject response) {
        try {
            Log.d("AioData", "prepareConfig: ");
            // Set before any parsing, so a response that fails to parse still stops
            // continuePrepare from fetching again.
            activity.serverFetched = true;
            JsonParser parser = new JsonParser();
            String resComp = response.getString("res");
            // The "res" field carries Base64 text whose decoded bytes are read as UTF-8 JSON; that
            // JSON is the real config object.
            String resAfterDecode = new String(org.apache.commons.codec.binary.Base64.decodeBase64(resComp),
                    org.apache.commons.io.Charsets.UTF_8);
            JsonObject config = parser.parse(resAfterDecode).getAsJsonObject();
            if(config.has("serverRes")){
                String serverJson = config.get("serverRes").getAsString();
                if(serverJson != null) {
                    AppConfig.instance.setResValue(serverJson);
                }
            }
            servers = loadServers(activity, config.get("servers").getAsString(), false);
            activity.serverAdapter.needsRefresh = false;
            activity.serverAdapter.clear();
            activity.serverAdapter.addAll(servers);
            activity.serverAdapter.applySortMode(AppConfig.instance.getLastSortType());
            AppConfig.instance.saveServers(servers);
            // The multiplication is done in int and only then widened to long.
            freeLimitMillis = config.get("freeLimitSeconds").getAsInt() * 1000;
            aliveRateMillis = config.get("aliveRateSeconds").getAsInt() * 1000;
            // For example, aliveRateSeconds 600 gives (600000 - 120000) / 2 = 240000 ms. A value
            // of 180 gives 30000, which is raised to the 60000 floor.
            aliveRateMillis = Math.max(60000l, (aliveRateMillis - 120000l) / 2);
            // The optional keys sit in their own try block, so one bad value here is logged
            // without stopping the exchange-config parsing below.
            try {
                if(config.has("isRateToPromoApp")){
                    boolean isRatePromo = config.get("isRateToPromoApp").getAsBoolean();
                    AppConfig.instance.setRateToPromo(isRatePromo);
                }

                if(config.has("speedTestServerPort")) {
                    speedTestPort = config.get("speedTestServerPort").getAsInt();
                }

                if (config.has("cnSeedSvcPort")) {
                    cnSeedPort = config.get("cnSeedSvcPort").getAsString();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            Type tType = new TypeToken<List<TapjoyExchangeConfig>>(){}.getType();
            // exchangeConfigs arrives as a JSON string inside the config, so it is parsed a second
            // time with Gson.
            String tString = config.get("exchangeConfigs").getAsString();
            exchangeConfigs = gson.fromJson(tString, tType);
            ProgressWheelStyler.applyPrimaryStyle(activity.progressWheel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Servers whose on flag is false are removed from the list. With forCache true, the survivors
     * are recorded in serverCacheByGroup. With forCache false, each survivor whose groupId was
     * cached takes that entry's speed, ping and reach rate. Every survivor then gets a
     * displayName. Any exception inside the try is logged, and the list is returned as processed
     * so far.
     */
    static List<ShadowSocksServer> loadServers(final AioActivity activity, String serversStr, boolean forCache) {
        Type tType = new TypeToken<List<ShadowSocksServer>>(){}.getType();
        List<ShadowSocksServer> serverList = gson.fromJson(serversStr, tType);
        AioResServer resServer = AppConfig.instance.getResServer();
        Log.d("AioData", "loadServers resServer " + resServer.toString());
        try {
            if(!forCache) {
                activity.refreshServerList();
            }
            Iterator<ShadowSocksServer> it = serverList.iterator();
            // Refills the group map from stored data only when it is empty, so the measurements of
            // the previous list can be copied over.
            if(!forCache && serverCacheByGroup.isEmpty()){
                loadServersCache(activity);
            }
            while (it != null && it.hasNext() ) {
                ShadowSocksServer srv = it.next();
                if(!srv.on){
                    it.remove();
                    continue;
                }

                if(forCache){
                    serverCacheByGroup.put(srv.groupId, srv);
                }else if(serverCacheByGroup.containsKey(srv.groupId)){
                    ShadowSocksServer cachedItem = serverCacheByGroup.get(srv.groupId);
                    srv.speed = cachedItem.speed;
                    srv.ping = cachedItem.ping;
                    srv.reachRatePercentage = cachedItem.reachRatePercentage;
                }

                fillDisplayName(activity, srv, resServer);
            }
            if(!forCache){
                // Clearing after a live load means the next live load copies values from the
                // stored cache rather than from this run.
                serverCacheByGroup.clear();
            }
        }catch(Exception e){
            Log.e("AioData", "loadServers error due to cache or return data");
            e.printStackTrace();
        }
        return serverList;
    }

    /**
     * The country text is chosen in order: the resServer value for the device locale key (for
     * example "en_US"), then the platform's country name for srv.country, then the raw code. The
     * city is replaced by a localized string resource only for the ten names matched
     * case-insensitively below. The result looks like "Japan - Tokyo".
     */
    public static void fillDisplayName(AioActivity activity, ShadowSocksServer srv, AioResServer resServer) {
        StringBuilder dispName = new StringBuilder();
        String displayCountry = null;
        try {
            String lang = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
            if (resServer != null && resServer.countryValues.containsKey(srv.country)) {
                displayCountry = resServer.countryValues.get(srv.country).localeValues.get(lang);
            }
            if (displayCountry == null || displayCountry.equals("")) {
                // The language part is a placeholder; getDisplayCountry only uses the region code,
                // so for example "JP" gives the country name in the default locale.
                Locale lc = new Locale("unknown", srv.country);
                if (lc != null) {
                    displayCountry = lc.getDisplayCountry();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        if(displayCountry == null || displayCountry.equals("")){
            displayCountry = srv.country;
        }

        String city = srv.city;
        if(srv.city.equalsIgnoreCase("tokyo")){
            city = activity.getString(R.string.city_tokyo);
        }else if(srv.city.equalsIgnoreCase("lax")){
            city = activity.getString(R.string.city_lax);
        }else if(srv.city.equalsIgnoreCase("buffalo")){
            city = activity.getString(R.string.city_buffalo);
        }else if(srv.city.equalsIgnoreCase("chicago")){
            city = activity.getString(R.string.city_chicago);
        }else if(srv.city.equalsIgnoreCase("dallas")){
            city = activity.getString(R.string.city_dallas);
        }else if(srv.city.equalsIgnoreCase("beijing")){
            city = activity.getString(R.string.city_beijing);
        }else if(srv.city.equalsIgnoreCase("shanghai")){
            city = activity.getString(R.string.city_shanghai);
        }else if(srv.city.equalsIgnoreCase("fremont")){
            city = activity.getString(R.string.city_fremont);
        }else if(srv.city.equalsIgnoreCase("seattle")){
            city = activity.getString(R.string.city_seattle);
        }else if(srv.city.equalsIgnoreCase("singapore")){
            city = activity.getString(R.string.city_singapore);
        }
        dispName.append(displayCountry);
        dispName.append(" - ");
        dispName.append(city);
        srv.displayName = dispName.toString();
    }

    /**
     * "80" yields no suffix, while "8080" yields ":8080" for appending to a host.
     */
    public static String getPortSuffix() {
        return cnSeedPort.equals("80") ? "" : (":" + cnSeedPort);
    }

    /**
     * Like getPortSuffix, but it returns "" for any server that AppConfig does not treat as a CN
     * server.
     */
    public static String getPortSuffixFor(String server) {
        if(!AppConfig.instance.isCnServer(server)) return "";
        return cnSeedPort.equals("80") ? "" : (":" + cnSeedPort);
    }
}
