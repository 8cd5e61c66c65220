/*
 * Keeps app-wide account, expiry, server-list and remote-feature settings. Most values go to a
 * private "app" SharedPreferences file, and login state is mirrored in static fields. init creates
 * the single instance; checkLogin then reloads saved credentials, asks the server to confirm them
 * and turns the returned expiry into aliveLevel through setExpireTime and updateAliveLevel.
 * loggedIn and aliveLevel gate scheduleAliveSignal, which arms a 30-second alarm for
 * SendAliveSignalReceiver. applyRemoteConfig fills cached Boolean flags and URLs that the getters
 * read before falling back to ConfigReader. The server list is stored as JSON in a Room row,
 * alongside a prefs list of CN-flagged addresses.
 */
package com.calletro.ocvpnaio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import co.azoedream.via.org.full.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    /**
     * Loaded lazily by getTypeface and shared by every caller for the life of the process.
     */
    static Typeface typeface;
    /**
     * Null until isFirstRun has run once; it then keeps that answer, so the first launch keeps
     * reporting true even after "first_1" has been written.
     */
    static Boolean firstRun = null;
    /**
     * May be null; getAppPackageName and applyRemoteConfig use it directly, so those need it set
     * first, while the other users check for null.
     */
    static AioActivity aioActivity = null;
    static AccountActivity accountActivity = null;
    public static String accountName = null;
    public static boolean loggedIn = false;
    public static String bonusCode = null;
    /**
     * Set by init; refreshConnectionUi and applyRemoteConfig reach the shared instance through
     * this field.
     */
    static AppConfig instance;
    /**
     * Epoch milliseconds compared with System.currentTimeMillis(); while null, updateAliveLevel
     * changes nothing.
     */
    public static Long expireTime;
    /**
     * Holds 0, 1 or 2 as computed by updateAliveLevel; scheduleAliveSignal needs at least 1.
     */
    public static int aliveLevel = 0;
    public static int points = 0;
    /**
     * Ten decimal digits made once per process; being non-null also marks ensureInitialized as
     * done.
     */
    private static String randomSuffix = null;
    Application application;

    public static PayActivity payActivity;
    public static SingleCoupon coupon;

    /**
     * Null means applyRemoteConfig has not supplied a value yet, so the matching getters fall back
     * to ConfigReader or a default.
     */
    private Boolean noPaymentPortal = null;
    private Boolean noFreePoints = null;
    private String ratePkgNameRemote = null;
    private Boolean noCouponDialog = null;
    private Boolean noAnnoucementDialog = null;
    private String testFilePath = null;
    private Boolean onlyShowCn = null;
    private String tosUrl = null;
    private String aopUrl = null;

    /**
     * Must run before any use of instance; each call replaces the previous instance.
     */
    public static void init(Application application) {
        instance = new AppConfig();
        instance.attach(application);
    }

    public static String getAppPackageName() {
        return aioActivity.getResources().getResourcePackageName(R.string.app_name);
    }

    public void attach(Application application) {
        this.application = application;
        LegacyConfigLoader.loadConfig(this.application);
        Log.d("AioApplication", "init");
    }

    /**
     * Only the first call in a process reports a new session, because randomSuffix is static and
     * stays set afterwards.
     */
    public void ensureInitialized() {
        if (randomSuffix != null)
            return;

        generateRandomSuffix();
        LogCenter.reportNewSession();
    }

    /**
     * Reloads the credentials, then checks them again on the server. The reply arrives later, so
     * reportDeviceId and refreshBonusCode run before the expiry is updated.
     */
    public void checkLogin() {
        // Reloads the static account fields from prefs so that the check uses what was last saved.
        loadAccountPrefs();
        if (loggedIn && accountName != null) {
            ApiRequests.registerUser(true, accountName, accountPwd, false, new AioJsonHandler(new AioJsonHandler.SuccessListener() {

                @Override
                public void onResult(JSONObject json) {
                    if (json != null) {
                        try {
                            AioResult result = new Gson().fromJson(json.toString(), AioResult.class);
                            // On success the expiry comes straight from the raw JSON field
                            // "userExpire", not from the parsed AioResult.
                            if (result.isSuccess()) {
                                setExpireTime(json.getLong("userExpire"));
                            } else {
                                if (result.errCode == AioResult.WRONG_PASSWORD) {
                                    Toast.makeText(application, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                                } else if (result.errCode == AioResult.WRONG_PASSWORD_PROVIDE) {
                                    Toast.makeText(application, R.string.wrong_password_provide, Toast.LENGTH_SHORT).show();
                                }
                                // Every failure reply logs out, including the two password errors
                                // that first show a toast.
                                logout();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }));
        } else {
            // 1 ms after the epoch is always in the past, so updateAliveLevel yields level 0.
            expireTime = 1L;
            setExpireTime(expireTime);
        }

        // Runs at once, without waiting for the server reply above.
        reportDeviceId();
        refreshBonusCode();
    }


    private void refreshBonusCode() {
        bonusCode = BonusCodeStore.loadBonusCode();
    }

    private void reportDeviceId() {
        String newUid = getDeviceId();
        ApiRequests.fetchPointsAndStore(newUid);
    }

    public String getDeviceId() {
        // Computed on the first call and then served from the "did" key on every later call.
        String uid = getPrefs().getString("did", null);
        if (uid != null)
            return uid;

        // Without the phone-state permission the telephony id counts as null.
        byte[] bytes = org.apache.commons.codec.digest.DigestUtils.md5(Settings.Secure.getString(application.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID) + (DeviceIdUtils.getTelephonyDeviceId(application)));

        // MD5 gives 16 bytes, or 32 hex characters; only the first 16 hex characters, 64 bits, are
        // kept.
        uid = new String(org.apache.commons.codec.binary.Hex.encodeHex(bytes)).substring(0, 16);

        getPrefs().edit().putString("did", uid).commit();
        return uid;
    }

    /**
     * Cached under "uid", a key separate from the "did" id that getDeviceId builds.
     */
    public String getUid() {
        String uid = getPrefs().getString("uid", null);
        if (uid != null)
            return uid;

        uid = DeviceIdUtils.getDeviceIdentifier(application);
        getPrefs().edit().putString("uid", uid).commit();
        return uid;
    }

    public String generateRandomSuffix() {
        if (randomSuffix != null)
            return randomSuffix;

        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        // Each pass appends a char from '0' to '9', so the result looks like "0381927465".
        for (int i = 0; i < 10; ++i)
            sb.append((char) ('0' + random.nextInt(10)));

        randomSuffix = sb.toString();
        return randomSuffix;
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * When logged out, this sets the expiry to 1 ms after the epoch without recomputing
     * aliveLevel; otherwise it asks the server.
     */
    public static void refreshAccountState() {
        if (!loggedIn) {
            expireTime = 1L;
        } else {
            ApiRequests.fetchUserExpire();
        }
    }

    /**
     * Set by loadAccountPrefs, saveAccount and savePassword; checkLogin and scheduleAliveSignal
     * send it along with accountName.
     */
    public static String accountPwd = null;

    private void loadAccountPrefs() {
        loggedIn = getPrefs().getBoolean("account_login", false);
        accountName = getPrefs().getString("account", null);
        accountPwd = getPrefs().getString("account_pwd", null);

        if (accountName != null) {
            StatMtaService.setUserId(application, accountName);
        }
    }

    public String getSavedAccount() {
        // logout keeps "account" in prefs, so the flag is what hides it here.
        boolean logon = getPrefs().getBoolean("account_login", false);
        if (logon)
            return getPrefs().getString("account", null);
        return null;
    }

    private SharedPreferences getPrefs() {
        return application.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /**
     * Removes "stop_service_next_time", where logout writes 0; getStopServiceTime reads both as 0.
     * It does not recompute aliveLevel.
     */
    public void saveAccount(String accountName, String password) {
        getPrefs().edit()
                .putString("account", accountName)
                .putString("account_pwd", password)
                .putBoolean("account_login", true)
                .remove("stop_service_next_time")
                .commit();
        loggedIn = true;
        AppConfig.accountName = accountName;
        accountPwd = password;
    }

    public void savePassword(String password) {
        getPrefs().edit()
                .putString("account_pwd", password)
                .commit();
        accountPwd = password;
    }

    public String getServerDisplay() {
        return getPrefs().getString("server_display", application.getString(R.string.server));
    }

    public void setServerDisplay(String serverDisplay) {
        getPrefs().edit().putString("server_display", serverDisplay).commit();
    }

    /**
     * Only clears the login flag; the saved account name and password remain in prefs.
     */
    public void logout() {
        getPrefs().edit()
                .putBoolean("account_login", false)
                .putLong("stop_service_next_time", 0)
                .commit();
        loggedIn = false;
        // Drops aliveLevel to 0 if an expiry is known, and refreshes the account screen.
        updateAliveLevel();
    }

    public void cancelAliveAlarm() {
        AlarmManager am = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        Intent aliveIntent = new Intent(application, SendAliveSignalReceiver.class);
        aliveIntent.setAction("alive.signal.action");
        // Matches the alarm set by scheduleAliveSignal only because it uses the same receiver,
        // action and request code 0; extras play no part in PendingIntent matching.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 0, aliveIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendingIntent);
    }

    /**
     * Compares trimmed values and ignores case, re-reading and parsing the stored list on each
     * call.
     */
    public boolean isCnServer(String address) {
        if (address == null)
            return false;

        for (String cnServer : getCnServers()) {
            if (cnServer.trim().equalsIgnoreCase(address.trim()))
                return true;
        }

        return false;
    }

    public void saveCnServers(List<String> addresses) {
        getPrefs().edit().putString("cn_servers", new Gson().toJson(addresses)).commit();
    }

    public List<String> getCnServers() {
        List<String> servers = new ArrayList<String>();
        String json = getPrefs().getString("cn_servers", null);
        // With nothing saved, the result is an empty list.
        if (json == null)
            return servers;

        Type collectionType = new TypeToken<List<String>>(){}.getType();
        return new Gson().fromJson(json, collectionType);
    }

    public String getIpb() {
        // Read back through decodeBase64, the counterpart of the encodeBase64 call used in saveIpb.
        String ipb = getPrefs().getString("ipb", null);
        if (ipb == null)
            return null;

        return new String(org.apache.commons.codec.binary.Base64.decodeBase64(ipb.getBytes()));
    }

    public void saveIpb(String ipb) {
        // A null value leaves the previously stored value in place.
        if (ipb == null)
            return;

        // Encodes with the platform default charset, and getIpb decodes with the same one.
        ipb = new String(org.apache.commons.codec.binary.Base64.encodeBase64(ipb.getBytes()));
        getPrefs().edit().putString("ipb", ipb).commit();
    }

    @SuppressLint("NewApi")
    public void scheduleAliveSignal(String address) {
        // Only logged-in users whose expiry has not passed, which means level 1 or 2, get an
        // alarm.
        if (!loggedIn || aliveLevel < 1)
            return;

        Intent aliveIntent = new Intent(application, SendAliveSignalReceiver.class);
        aliveIntent.putExtra("password", accountPwd);
        aliveIntent.putExtra("userName", accountName);
        aliveIntent.putExtra("address", address);
        aliveIntent.putExtra("ALIVE_RATE_MS", AioConfig.aliveRateMillis);
        aliveIntent.setAction("alive.signal.action");
        // FLAG_CANCEL_CURRENT drops any pending match so the alarm carries the new extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(application, 0, aliveIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // 30 seconds ahead on the elapsed-realtime clock; ELAPSED_REALTIME does not wake a
        // sleeping device.
        long futureInMillis = SystemClock.elapsedRealtime() + 30 * 1000;
        // From KitKat on, set() may be batched, so setExact keeps the timing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            am.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);
        else
            am.setExact(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);
    }

    /**
     * Every new expiry immediately recomputes aliveLevel and refreshes the account views.
     */
    public static void setExpireTime(long expireTime) {
        AppConfig.expireTime = expireTime;
        updateAliveLevel();
    }

    // 2: more than 150 days left, 1: not yet expired, 0: expired or logged out
    public static void updateAliveLevel() {
        long currentTime = System.currentTimeMillis();
        // With no expiry known, the level and views are left untouched.
        if (expireTime == null)
            return;

        if (!loggedIn)
            aliveLevel = 0;
        else if (expireTime > currentTime + 150 * 24 * 3600 * 1000L) {
            aliveLevel = 2;
        } else if (expireTime > currentTime) {
            aliveLevel = 1;
        } else {
            aliveLevel = 0;
        }

        if (accountActivity != null) {
            accountActivity.refreshExpireViews();
        }
    }

    /**
     * Writes the string into the serverCache field of the single client row. saveServers passes
     * the server list JSON here, and getServerCache reads it back.
     */
    public void saveServerCache(String serverCache) {
        ClientConfig config = getOrCreateClientRow();
        config.setServerCache(serverCache);
        saveClientRow(config);
    }

    /**
     * The "aio" database is expected to hold one row. If it is empty, a row with uid 1 is inserted
     * and returned. close() is called on the database on both paths.
     */
    public ClientConfig getOrCreateClientRow() {
        // Builds a new database handle on each call and allows queries on the main thread, so the
        // caller blocks during the read.
        ClientDatabase clientDatabase = android.arch.persistence.room.Room.databaseBuilder(application.getApplicationContext(), ClientDatabase.class, "aio").allowMainThreadQueries().build();
        List<ClientConfig> configs = clientDatabase.clientDao().getAll();
        if (configs == null || configs.isEmpty()) {
            // The first call creates the row, so saveClientRow, which only updates, always has a
            // row to change.
            ClientConfig config = new ClientConfig();
            config.setUid(1);
            clientDatabase.clientDao().insertAll(config);

            clientDatabase.close();

            return config;
        }

        clientDatabase.close();
        return configs.get(0);
    }

    /**
     * Updates the existing row only; callers pass a row obtained from getOrCreateClientRow.
     */
    public void saveClientRow(ClientConfig config) {
        ClientDatabase clientDatabase = android.arch.persistence.room.Room.databaseBuilder(application.getApplicationContext(), ClientDatabase.class, "aio").allowMainThreadQueries().build();
        clientDatabase.clientDao().updateAll(config);
        clientDatabase.close();
    }

    public String getServerCache() {
        // On a newly created row the cache has not been set yet.
        return getOrCreateClientRow().getServerCache();
    }


    /**
     * Both keys are written in one commit, so host and user stay paired for refreshConnectionUi.
     */
    public void saveLastConnection(String currentAddress, String username) {
        getPrefs().edit()
                .putString("last_conn_user", username)
                .putString("last_conn_host", currentAddress)
                .commit();
    }

    public String getLastConnUser() {
        return getPrefs().getString("last_conn_user", null);
    }

    public String getLastConnHost() {
        return getPrefs().getString("last_conn_host", null);
    }

    public String getLocalhost() {
        return "127.0.0.1";
    }

    public String getPortalCache() {
        String portalCache = getPrefs().getString("portal_cache_ie", null);
        if (portalCache == null)
            return null;

        // The same Base64 round trip as getIpb, stored under "portal_cache_ie".
        return new String(org.apache.commons.codec.binary.Base64.decodeBase64(portalCache.getBytes()));
    }

    public void savePortalCache(String portalCache) {
        if (portalCache == null)
            return;

        portalCache = new String(org.apache.commons.codec.binary.Base64.encodeBase64(portalCache.getBytes()));
        getPrefs().edit()
                .putString("portal_cache_ie", portalCache)
                .commit();
    }

    /**
     * Does nothing when aioActivity is null; otherwise, on the UI thread, it picks the CN or root
     * disconnect request for the last saved host and user.
     */
    public void refreshConnectionUi() {
        if (AppConfig.aioActivity != null) {
            aioActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (instance.isCnServer(getLastConnHost())) {
                        ApiRequests.disconnectServer(getLastConnHost(), getLastConnUser());
                    } else {
                        ApiRequests.disconnectRoot(getLastConnHost(), getLastConnUser());
                    }
                }
            });
        }
    }

    public Typeface getTypeface() {
        if (typeface == null)
            typeface = Typeface.createFromAsset(application.getAssets(), "fonts/Ubuntu-Regular.ttf");
        return typeface;
    }

    public static void applyActionBarFont(Activity activity, Typeface typeface) {
        // Looks up the platform action bar title id by name; the activity must have that view,
        // because its result is used without a check.
        int actionBarTitle = activity.getResources().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitleView = (TextView) activity.findViewById(actionBarTitle);
        actionBarTitleView.setTypeface(typeface);
    }

    public void setStopServiceTime(long nextTime) {
        getPrefs().edit()
                .putLong("stop_service_next_time", nextTime)
                .commit();
    }

    public long getStopServiceTime() {
        return getPrefs().getLong("stop_service_next_time", 0);
    }

    /**
     * Updates the static count and, when the account screen is open, its display.
     */
    public static void setPoints(int points) {
        AppConfig.points = points;
        if (accountActivity != null) {
            accountActivity.showPoints(points);
        }
    }

    public void applyBonusCode(String bonusCode, Context context, boolean showToast) {
        // A null or empty code is ignored.
        if (bonusCode == null || bonusCode.equals(""))
            return;

        BonusCodeStore.saveBonusCode(bonusCode);
        // Reloads the static bonusCode from BonusCodeStore so it matches what was stored.
        refreshBonusCode();
        if (AppConfig.accountActivity != null)
            AppConfig.accountActivity.showBonusCode(bonusCode);

        // Despite the method name, a dialog is shown; the context must be an Activity because of
        // the cast.
        if (showToast)
            showBonusToast(context, bonusCode);
    }

    public void applyBonusFromJson(JSONObject json, Context context, boolean showToast) {
        try {
            // A missing "bonusCode" throws JSONException, which is printed, and nothing is
            // applied.
            String bonusCode = json.getString("bonusCode");
            applyBonusCode(bonusCode, context, showToast);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void applyBonusFromJson(JSONObject json, Context context) {
        applyBonusFromJson(json, context, true);
    }

    private void showBonusToast(Context context, String bonusCode) {
        if (!((Activity)context).isFinishing()) {
            BonusDialogs.createReceiveBonusDialog(context, bonusCode).show();
        }
    }

    public boolean isFirstRun() {
        if (firstRun != null)
            return firstRun;

        // "first_1" holds the install timestamp that isInstalledLongerThan and
        // shouldShowAnnouncement read.
        if (getPrefs().contains("first_1")) {
            firstRun = false;
            return firstRun;
        }

        getPrefs().edit()
                .putLong("first_1", System.currentTimeMillis())
                .commit();
        firstRun = true;
        return firstRun;
    }

    public boolean isSpeedTestBypassIsp() {
        return getPrefs().getBoolean("speed_test_bypass_isp", false);
    }

    public void setSpeedTestBypassIsp(boolean speedTestBypassIsp) {
        getPrefs().edit().putBoolean("speed_test_bypass_isp", speedTestBypassIsp).commit();
    }

    public boolean isSpeedTestAntiObstruction() {
        return getPrefs().getBoolean("speed_test_anti_obstruction", true);
    }

    public void setSpeedTestAntiObstruction(boolean speedTestAntiObstruction) {
        getPrefs().edit().putBoolean("speed_test_anti_obstruction", speedTestAntiObstruction).commit();
    }

    public boolean isInstalledLongerThan(int validSecondsSinceInstall) {
        // With no "first_1", the start is 0 and the result is true; with 86400 seconds and an
        // install 2 days ago, it is also true.
        return System.currentTimeMillis() - getPrefs().getLong("first_1", 0) > validSecondsSinceInstall * 1000L;
    }

    /**
     * Returning false records now, so the call itself counts as a show; with durationHours 24, a
     * show at T makes a call at T+10h skip and one at T+25h show.
     */
    public boolean shouldSkipCoupon(SingleCoupon coupon) {
        long last = getPrefs().getLong("last_coupon_show", 0);
        long now = System.currentTimeMillis();
        if (now < last + coupon.durationHours * 3600 * 1000)
            return true;

        getPrefs().edit().putLong("last_coupon_show", now).commit();
        return false;
    }

    /**
     * Writes the full list to the Room row and the addresses of CN servers to prefs, which
     * isCnServer reads back.
     */
    public void saveServers(List<ShadowSocksServer> servers) {
        saveServerCache(new Gson().toJson(servers));

        List<String> addresses = new ArrayList<String>();
        for (ShadowSocksServer server : servers) {
            if (server.isCn())
                addresses.add(server.address);
        }

        saveCnServers(addresses);
    }

    public void setLastSortType(int sortType) {
        getPrefs().edit().putInt("last_sort_type", sortType).commit();
    }

    public int getLastSortType() {
        // Returns 2 when no sort type has been saved.
        return getPrefs().getInt("last_sort_type", 2);
    }

    /**
     * True only when neither the prefs flag nor the marker file on shared external storage exists;
     * the file can outlast clearing the app's data.
     */
    public boolean mustRegister() {
        boolean registered = getPrefs().getBoolean("registerred", false);
        if (registered)
            return false;

        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ocvpnaio/mustregisterred";
        File registeredFile = new File(path);
        return !registeredFile.exists();
    }

    public void markRegistered() {
        // Registration and the bonus check run only when not yet registered; new Handler() binds
        // to the calling thread's looper, so this must be called on a looper thread.
        if (mustRegister()) {
            ApiRequests.registerSpeak();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UserBonus.checkBonus(AppConfig.aioActivity);
                }
            }, 5000);
        }

        // Both markers are written on every call, whether or not registration ran.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ocvpnaio/mustregisterred";
        File registeredFile = new File(path);
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(registeredFile, "register success");
        } catch (IOException e) {
            e.printStackTrace();
        }
        getPrefs().edit().putBoolean("registerred", true).commit();
    }

    public boolean shouldShowUserType() {
        long last = getPrefs().getLong("last_user_type", 0);
        long now = System.currentTimeMillis();
        // 3600*4*1000 = 14,400,000 ms, a four-hour throttle; returning true records the show time.
        if (now < last + 3600 * 4 * 1000)
            return false;

        getPrefs().edit().putLong("last_user_type", now).commit();
        return true;
    }

    /**
     * The filters run in this order: first run, days since install, days until expiry, then id and
     * repeat time. The log tags "1" to "6" tell which return was taken.
     */
    public boolean shouldShowAnnouncement(Announcement ad) {
        if (isFirstRun() && !ad.firstRunShow) {
            Log.d("showAnno", "1");
            return false;
        }

        long now = System.currentTimeMillis();
        long installationTime = getPrefs().getLong("first_1", now);
        // Integer division floors, so an install 36 hours ago counts as 1 day.
        long daysSinceInstall = (now - installationTime) / 24 / 3600 / 1000;
        if (daysSinceInstall > ad.maxInstallDays || daysSinceInstall < ad.minInstallDays) {
            Log.d("showAnno", "2");
            return false;
        }

        // An unknown expiry counts as now, giving 0 days left.
        long expireTime = AppConfig.expireTime == null ? now : AppConfig.expireTime;
        long daysBeforeExpire = (expireTime - now) / 24 / 3600 / 1000;
        if (daysBeforeExpire < 0)
            daysBeforeExpire = 0;
        if (daysBeforeExpire > ad.maxExpireDays || daysBeforeExpire < ad.minExpireDays) {
            Log.d("showAnno", "3");
            return false;
        }

        String lastId = getPrefs().getString("last_announce_id", null);
        // A new id is shown and recorded whatever its duration.
        if (!ad.id.equals(lastId)) {
            recordAnnouncement(ad);
            Log.d("showAnno", "4");
            return true;
        }

        long durationHours = ad.durationHours;
        long last = getPrefs().getLong("last_announce_time", 0);
        // For the same id, it shows again only after durationHours have passed since it was last
        // recorded.
        if (now > last + durationHours * 3600 * 1000) {
            recordAnnouncement(ad);
            Log.d("showAnno", "5");
            return true;
        }

        Log.d("showAnno", "6");
        return false;
    }

    private void recordAnnouncement(Announcement ad) {
        getPrefs().edit()
                .putString("last_announce_id", ad.id)
                .putLong("last_announce_time", System.currentTimeMillis()).commit();
    }

    public int getSpeedTestAccu() {
        return getPrefs().getInt("speed_test_accu", 0);
    }

    /**
     * Both speed-test setters reload SpeedTestService settings so a change applies at once.
     */
    public void setSpeedTestAccu(int speedTestAccu) {
        getPrefs().edit().putInt("speed_test_accu", speedTestAccu).commit();
        SpeedTestService.loadSettings();
    }

    public int getSpeedTestThreads() {
        return getPrefs().getInt("speed_test_threads_num", 1);
    }

    public void setSpeedTestThreads(int speedTestThreads) {
        getPrefs().edit().putInt("speed_test_threads_num", speedTestThreads).commit();
        SpeedTestService.loadSettings();
    }

    public String getResFlag() {
        // The stored value, set by applyRemoteConfig, wins over ConfigReader; with neither, the
        // result is an empty string.
        String resFlag = getPrefs().getString("res_flag", null);
        if (resFlag != null)
            return resFlag;

        resFlag = ConfigReader.getValue(application, "resFlag");
        if (resFlag != null)
            return resFlag;

        return "";
    }

    public void setResFlag(String resFlag) {
        getPrefs().edit().putString("res_flag", resFlag).commit();
    }

    public AioResServer getResServer() {
        String res = getResValue();
        if (res != null)
            return new Gson().fromJson(res, AioResServer.class);

        // With nothing stored, the result is a default-constructed AioResServer.
        return new AioResServer();
    }

    public String getResValue() {
        return getPrefs().getString("res_value", null);
    }

    public void setResValue(String resValue) {
        getPrefs().edit().putString("res_value", resValue).commit();
    }

    public boolean canResetPassword() {
        long last = getPrefs().getLong("pwd_reset", 0);
        long now = System.currentTimeMillis();
        // A 5-second throttle; returning true records the current time.
        if (now < last + 5000)
            return false;

        getPrefs().edit().putLong("pwd_reset", now).commit();
        return true;
    }

    public boolean isRateToPromo() {
        return getPrefs().getBoolean("rate_to_promo", false);
    }

    public void setRateToPromo(boolean rateToPromo) {
        getPrefs().edit().putBoolean("rate_to_promo", rateToPromo).commit();
    }

    public void markNonCnVipConnected() {
        try {
            File flag = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ocvpnaio/meta/nonCnVipConnected");
            if (flag.exists())
                return;

            // Once this file exists, isOnlyShowCn always returns false.
            org.apache.commons.io.FileUtils.writeStringToFile(flag, "1");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isNonCnVipConnected() {
        File flag = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ocvpnaio/meta/nonCnVipConnected");
        if (flag.exists())
            return true;

        return false;
    }

    public String getTestFilePath() {
        // Returns "/test.bin" until remote config supplies "testFilePath".
        return testFilePath == null ? "/test.bin" : testFilePath;
    }

    public boolean isPaymentPortalDisabled() {
        if (noPaymentPortal != null)
            return noPaymentPortal;

        // Without a remote value, only "off" (in any case) for the "noPaymentPortal" meta-data
        // enables the portal, and only that answer is cached.
        String configValue = ConfigReader.getValue(application, "noPaymentPortal");
        if (configValue.equalsIgnoreCase("off")) {
            noPaymentPortal = false;
            return noPaymentPortal;
        }
        return true;
    }

    public boolean isFreePointsDisabled() {
        if (noFreePoints != null)
            return noFreePoints;

        // Follows the same rule as isPaymentPortalDisabled, here for the "noFreePoints" key.
        String configValue = ConfigReader.getValue(application, "noFreePoints");
        if (configValue.equalsIgnoreCase("off")) {
            noFreePoints = false;
            return noFreePoints;
        }
        return true;
    }

    public boolean isAnnouncementDisabled() {
        if (noAnnoucementDialog != null)
            return noAnnoucementDialog;

        // Announcements stay disabled unless remote config has read noAnnoucementDialog as false.
        return true;
    }

    public String getTosUrl() {
        // Null until remote config carries a non-null "tosUrl"; getAopUrl works the same for
        // "aopUrl".
        return tosUrl;
    }

    public String getAopUrl() {
        return aopUrl;
    }

    public boolean isOnlyShowCn() {
        // The marker file overrides everything; next comes the remote value, then "on" from
        // ConfigReader.
        if (isNonCnVipConnected())
            return false;

        if (onlyShowCn != null)
            return onlyShowCn;

        String configValue = ConfigReader.getValue(application, "onlyShowCn");
        if (configValue.equalsIgnoreCase("on"))
            return true;
        return false;
    }

    public boolean isChineseLocale() {
        String country = Locale.getDefault().getCountry().toLowerCase();
        // Matches by substring on the lowercased country code, so "CN", "HK" and "TW" all count.
        return country.contains("cn") || country.contains("hk") || country.contains("tw");
    }

    public void applyRemoteConfig(JSONObject json) throws JSONException {
        // The locale picks which payment object is read. With validSecondsSinceInstall 259200, an
        // install one day old keeps noPaymentPortal true even if the remote flag is false.
        JSONObject paymentCfg = isChineseLocale() ?
                json.getJSONObject("paymentCfgCn") :
                json.getJSONObject("paymentCfg");
        boolean installedLongerThanConfigured = instance.isInstalledLongerThan(paymentCfg.getInt("validSecondsSinceInstall"));
        noPaymentPortal = json.getBoolean("noPaymentPortal") || !installedLongerThanConfigured;
        noFreePoints = json.getBoolean("noFreePoints");

        // Runs after the two flags are set so the menu reflects them; aioActivity must be non-null
        // here.
        aioActivity.refreshOptionsMenu();

        // These keys are optional: a missing one is caught here and the later steps still run, but
        // a missing "noCouponDialog" skips reading the announcement key.
        try {
            noCouponDialog = json.getBoolean("noCouponDialog");
            if (!noCouponDialog)
                ApiRequests.fetchCoupon(aioActivity);

            noAnnoucementDialog = json.getBoolean("noAnnoucementDialog");
            if (!noAnnoucementDialog)
                ApiRequests.fetchAnnouncement(aioActivity);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // "ratePkgNameRemote" is required; if it is missing, the exception leaves every later
        // field unapplied.
        if (json.getBoolean("ratePkgNameRemote"))
            ratePkgNameRemote = json.getString("ratePkgName");

        // isNull is true for a missing key as well as a JSON null, so these keys are optional.
        if (!json.isNull("testFilePath")) {
            testFilePath = json.getString("testFilePath");
        }

        if (!json.isNull("resFlag")) {
            setResFlag(json.getString("resFlag"));
        }

        if (!json.isNull("onlyShowCn")) {
            onlyShowCn = json.getBoolean("onlyShowCn");
            // The server list is refreshed only when the flag turns on.
            if (onlyShowCn)
                aioActivity.refreshServerList();
        }

        if (!json.isNull("tosUrl")) {
            tosUrl = json.getString("tosUrl");
        }
        if (!json.isNull("aopUrl")) {
            aopUrl = json.getString("aopUrl");
        }

        if (!json.isNull("shareTextCn")) {
            // Saved as "i18n_shareText_cn", "_tw" or "_en", the keys getLocalizedString builds.
            saveI18n("shareText", "cn", json.getString("shareTextCn"));
        }

        if (!json.isNull("shareTextTw")) {
            saveI18n("shareText", "tw", json.getString("shareTextTw"));
        }

        if (!json.isNull("shareTextEn")) {
            saveI18n("shareText", "en", json.getString("shareTextEn"));
        }

        if (json.has("paymentCfgCn"))
            saveString("paymentCfgCn", json.getJSONObject("paymentCfgCn").toString());

        if (json.has("paymentCfg"))
            saveString("paymentCfg", json.getJSONObject("paymentCfg").toString());

    }

    public void saveString(String key, String value) {
        getPrefs().edit().putString(key, value).commit();
    }
    public String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public String getLocalizedString(String i18nBaseKey) {
        Locale locale = Locale.getDefault();
        String key = "i18n_" + i18nBaseKey;

        if (locale != null) {
            // For example, country "HK" gives "i18n_shareText_tw", and any country outside the
            // list gets "_en"; a missing value reads as an empty string.
            if (locale.getCountry().toLowerCase().equals("cn")) {
                key += "_cn";
            } else if (locale.getCountry().toLowerCase().equals("tw")) {
                key += "_tw";
            } else if (locale.getCountry().toLowerCase().equals("hk")) {
                key += "_tw";
            } else {
                key += "_en";
            }
        }

        return getPrefs().getString(key, "");
    }

    public void saveI18n(String keyBase, String country, String value) {
        getPrefs().edit().putString("i18n_" + keyBase + "_" + country, value).commit();
    }

    /**
     * For example, input "Hi ${name}" with placeholder "name" and a null replacement gives "Hi ". A
     * null input is returned as null.
     */
    public static String replacePlaceholder(String input, String placeholder, String replaced) {
        if (input == null)
            return input;

        if (replaced == null)
            replaced = "";

        // Replaces every occurrence of the placeholder, not just the first.
        return input.replace("${" + placeholder + "}", replaced);
    }

    public String getStatString(String key) {
        // Reads from the separate "stat" prefs file; a missing key passes null to decodeText.
        String content = application.getSharedPreferences("stat", Context.MODE_PRIVATE).getString(key, null);
        return ScrambledText.decodeText(content);
    }

    public String getRatePkgName() {
        // Null unless remote config had "ratePkgNameRemote" set to true.
        return ratePkgNameRemote;
    }
}
