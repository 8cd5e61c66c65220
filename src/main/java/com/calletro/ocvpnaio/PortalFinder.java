/*
 * Finds a working server by linking lookup steps that each try candidate URLs one at a time over
 * async HTTP. findPortal links server list, plan B, portal lookup and status check from parent to
 * child, then starts at the status step. A step that runs out of candidates asks its parent, and
 * the parent's results flow back down as new candidates. The first portal whose status check
 * answers ok becomes AioConfig.serverUrl. scheduleStartup then runs the account checks and a
 * second chain that downloads the remote config.
 */
package com.calletro.ocvpnaio;

import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalFinder
{
    /**
     * Read by every step's prepare() and by scheduleStartup, so findPortal assigns it before
     * building any step.
     */
    static AioActivity activity;
    /**
     * Stops findPortal from starting a second search while a step of the current chain still has a
     * request in flight.
     */
    static PortalStatusStep runningTask;
    static int attempts = 0;

    /**
     * Called once a portal passes its status check; after 500 ms the work runs on the thread whose
     * Looper the Handler was created on.
     */
    public static void scheduleStartup()
    {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                AppConfig.instance.checkLogin();
                ApiRequests.fetchPayItemsList();
                UserBonus.checkBonus(activity);

                ApkUpdateUtils.checkForUpdate(activity, null);
                ApkUpdateUtils.checkForUpdate(activity, "com.calletro.ocvpnaio.allpay.archie");

                // ConfigDownloadStep runs first, with plan B and then the server list as fallbacks
                // behind it. setTag on the bottom step also tags its ancestors, so all three log
                // under one tag.
                TaskChain chain = new ConfigDownloadStep();
                chain.chainTo(new PlanBLookupStep().chainTo(new ServerListStep()));
                chain.setTag("findPlanb");
                chain.runNext();
            }
        }, 500);
    }

    /**
     * A finished chain is dropped and a new one is built, so every step re-reads its candidates
     * from the saved caches.
     */
    public static void findPortal()
    {
        if(runningTask != null) {
            if(runningTask.isRunning()) {
                return;
            } else {
                runningTask = null;
            }
        }

        activity = AppConfig.aioActivity;
        runningTask = new PortalStatusStep();
        TaskChain portalTask = new PortalLookupStep();
        TaskChain planbTask = new PlanBLookupStep();
        TaskChain serverListTask = new ServerListStep();
        // chainTo makes its argument the parent, so the server list feeds plan B, plan B feeds
        // portal lookup, and portal lookup feeds the status check, which runs first.
        runningTask.chainTo(portalTask);
        portalTask.chainTo(planbTask);
        planbTask.chainTo(serverListTask);
        runningTask.setTag("findPortal");
        runningTask.runNext();
    }

    // A step tries its pending items one by one; results go to the child step,
    // and once its own items are exhausted it falls back to the parent step.
    abstract static class TaskChain<T, C>
    {
        LinkedHashSet<T> pending = new LinkedHashSet<T>();
        /**
         * An entry is true while its request is in flight and false once it has ended either way.
         * Entries are never removed, which is how hasActive and addPending tell that an item was
         * tried.
         */
        Map<T, Boolean> inProgress = new HashMap<T, Boolean>();
        TaskChain<?, T> parent;
        TaskChain child;
        boolean stopped = false;
        String tag;

        /**
         * prepare() runs from this constructor, before any subclass field initializer, so it can
         * only build pending from static state.
         */
        TaskChain()
        {
            prepare();
        }

        TaskChain<T, C> setTag(String txt)
        {
            tag = txt;
            if(parent != null) {
                parent.setTag(txt);
            }
            return this;
        }

        TaskChain<T, C> chainTo(TaskChain parent)
        {
            this.parent = parent;
            parent.child = this;
            return this;
        }

        protected abstract void prepare();
        protected abstract void execute(T t);

        void logEvent(int step, String url, String msg, String res)
        {
            LogCenter.addStep(tag, step, url, msg, res);
        }

        /**
         * Starts at most one item per call: it removes the first pending item, marks it in
         * progress and executes it. If the set is empty, or its first item is already marked, the
         * call passes to the parent. At the top of the chain it just returns, which ends the
         * search.
         */
        void runNext()
        {
            if(stopped) {
                return;
            }

            Iterator<T> it = pending.iterator();

            T nextT = null;
            if(it.hasNext()) {
                nextT = it.next();
            }

            if(nextT != null  && !inProgress.keySet().contains(nextT)) {
                inProgress.put(nextT, true);
                it.remove();
                execute(nextT);
                return;
            }

            if(parent == null) {
                return;
            }

            parent.runNext();
        }

        void addPending(T t)
        {
            // An item already tried is not queued again, so it can't block the ones behind it.
            if(!inProgress.containsKey(t)) {
                pending.add(t);
            }
        }

        void forwardToChild(C c)
        {
            child.addPending(c);
        }

        /**
         * Success does not try this step's remaining items. The child runs the newly forwarded
         * ones, and only when the child runs dry does its runNext fall back here for the next
         * item.
         */
        void markDone(T t)
        {
            if(child != null) {
                child.runNext();
            }

            inProgress.put(t, false);
        }

        /**
         * The next attempt, here or in a parent, starts before this item is cleared. Example: the
         * status step holds cached portal P and RootInit R. P fails, so R starts. If R fails too,
         * pending is empty and the portal lookup step runs its first URL.
         */
        void markFailed(T t)
        {
            runNext();

            inProgress.put(t, false);
        }

        /**
         * True if this step or any ancestor has a request in flight; children are not checked,
         * which is why findPortal asks the bottom step.
         */
        boolean isRunning()
        {

            Log.d("isRunning", String.format("this=%s running=%s parent=%s running=%s",
                    this, hasActive(), parent, parent == null ? "" : parent.isRunning()));
            if(hasActive()) {
                return true;
            }

            if(parent != null) {
                return parent.isRunning();
            }

            return false;
        }
        boolean hasActive()
        {
            for(boolean val : inProgress.values()) {
                if(val) {
                    return true;
                }
            }
            return false;
        }
    }


    static class PortalLookupStep extends TaskChain<String, String>
    {
        @Override
        protected void prepare()
        {
            // The last portal-list URL that worked is tried before the PlanB metadata URL; if the
            // two are equal, the set keeps one.
            String portal = AppConfig.instance.getIpb();
            if(portal != null) {
                pending.add(portal);
            }

            pending.add(AioConfig.readAppMetaData(activity, "PlanB"));
        }

        @Override
        protected void execute(final String urlPortals)
        {
            AsyncHttpClient http = new AsyncHttpClient();
            http.setTimeout(20000);
            http.setMaxRetriesAndTimeout(3, 2000);

            logEvent(300, urlPortals, "", "");
            http.get(urlPortals, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
                @Override
                public void onResult(JSONObject obj)
                {
                    try {
                        JSONArray portals = obj.getJSONArray("portal");
                        for(int i = 0; i < portals.length(); i++) {
                            String portal = portals.getString(i);
                            // Portals are forwarded before markDone so the child's runNext finds
                            // them; with an empty array the child has nothing new, falls back
                            // here, and the next URL is tried.
                            forwardToChild(portal);
                        }

                        logEvent(350, portals.toString(), "", "pb:" + urlPortals);
                        markDone(urlPortals);

                        AppConfig.instance.saveIpb(urlPortals);
                    }
                    catch (Exception e) {
                        logEvent(330, urlPortals, "JSONException", "");
                        e.printStackTrace();
                        markFailed(urlPortals);
                    }
                }
            }, new AioJsonHandler.FailureListener() {
                @Override
                public void onError()
                {
                    logEvent(330, urlPortals, "onFailure", "");
                    markFailed(urlPortals);
                }
            }));
        }
    }


    /**
     * Its items are the servers forwarded by ServerListStep; each plan B list it fetches becomes
     * portal-list URLs for its child.
     */
    static class PlanBLookupStep extends TaskChain<String, String>
    {
        String planBUrl;
        @Override
        protected void prepare()
        {
            planBUrl = AioConfig.readAppMetaData(activity, "PlanB")
                    .replace("http://legacy-portal.example/", "http://portal.example/");
        }

        @Override
        protected void execute(final String planb)
        {
            AsyncHttpClient http = new AsyncHttpClient(false, 80, 443);
            http.setEnableRedirects(true);
            http.setTimeout(30000);
            http.setMaxRetriesAndTimeout(3, 2000);

            logEvent(500, planb, "", "");
            http.get(planb, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    JsonParser parser = new JsonParser();

                    JsonObject body = null;
                    try {
                        body = parser.parse(new String(responseBody)).getAsJsonObject();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An unparseable body leaves body null, so bad JSON and a missing planbs key
                    // both take the failure path.
                    if(body == null || !body.has("planbs")) {
                        logEvent(530, planb, "Bad response", "statusCode:" + statusCode + ", res:" + new String(responseBody));
                        markFailed(planb);
                        return;
                    }

                    Iterator<JsonElement> it = body.get("planbs").getAsJsonArray().iterator();
                    List<String> hosts = new ArrayList<>();
                    while(it.hasNext()) {
                        String host = it.next().getAsString();
                        hosts.add(host);
                        // Each host replaces a fixed prefix of planBUrl, so the host must carry
                        // its own scheme and trailing slash for the rest of the path to join.
                        forwardToChild(planBUrl.replace("http://portal.example/", host));
                    }

                    logEvent(550, planb, "", "planbs:" + hosts);
                    markDone(planb);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    logEvent(530, planb, "onFailure", "statusCode:" + statusCode);
                    markFailed(planb);
                }
            });
        }
    }


    static class PortalStatusStep extends TaskChain<String, String>
    {
        @Override
        protected void prepare()
        {
            String portal = AppConfig.instance.getPortalCache();
            if(portal != null && !portal.equals("")) {
                pending.add(portal);
            }

            pending.add(AioConfig.readAppMetaData(activity, "RootInit"));
        }

        @Override
        protected void execute(final String challengePortal)
        {
            if(AioConfig.prepared) {
                return;
            }

            logEvent(100, challengePortal, "", "");
            AsyncHttpClient http = new AsyncHttpClient();
            http.setTimeout(6000);
            http.setMaxRetriesAndTimeout(3, 2000);
            RequestParams params = new RequestParams();
            params.add("challengePortal", challengePortal);

            http.get(challengePortal + "/status", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    if(statusCode != 200) {
                        logEvent(130, "", "Http not 200", statusCode + "");
                        markFailed(challengePortal);
                        return;
                    }

                    String responseString = new String(responseBody);
                    // Only a body of ok, ignoring case, passes, and only if no other candidate has
                    // been accepted meanwhile.
                    if(responseString == null || !responseString.equalsIgnoreCase("ok") || AioConfig.prepared) {
                        logEvent(130, "", "Bad response", responseString);
                        markFailed(challengePortal);
                        return;
                    }

                    // Set first, so a later response from another candidate is rejected by the
                    // check above.
                    AioConfig.prepared = true;

                    AioConfig.serverUrl = challengePortal;
                    AppConfig.instance.savePortalCache(challengePortal);

                    scheduleStartup();

                    logEvent(999, challengePortal, "", "");
                    LogCenter.enableAndFlush(activity, tag);
                    // Nothing is chained below the status step, so markDone only clears its entry
                    // and the search stops, because nothing asks for another item.
                    markDone(challengePortal);

                    AioConfig.continuePrepare(activity);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    logEvent(130, "", "Http failure", statusCode + "");
                    markFailed(challengePortal);
                }
            });
        }
    }


    /**
     * Top of every chain: its candidates come from UserBonus.loadJbsList, and once they run out
     * runNext returns with nothing left to try.
     */
    static class ServerListStep extends TaskChain<String, String>
    {
        @Override
        protected void prepare()
        {
            pending.addAll(UserBonus.loadJbsList());
        }

        @Override
        protected void execute(String srv)
        {
            // Each server goes straight to the child, and markDone starts it at once, so this step
            // makes no request of its own.
            forwardToChild(srv);
            markDone(srv);
        }
    }

    /**
     * Uses the same candidates as PortalLookupStep, but each URL is fetched as remote config and
     * applied. With no child, success ends the chain, and only failure moves on to the next URL or
     * to plan B.
     */
    static class ConfigDownloadStep extends PortalLookupStep
    {
        @Override
        protected void execute(final String url)
        {
            AsyncHttpClient http = new AsyncHttpClient();
            http.setTimeout(120000);
            http.setMaxRetriesAndTimeout(3, 2000);

            logEvent(300, url, "", "");
            http.get(url, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
                @Override
                public void onResult(JSONObject obj)
                {
                    try {
                        logEvent(350, url, "", "");
                        LogCenter.enableAndFlush(AppConfig.aioActivity, tag);

                        AppConfig.instance.saveIpb(url);
                        // A JSONException while applying the config fails this URL, although
                        // saveIpb has already stored it.
                        AppConfig.instance.applyRemoteConfig(obj);

                        markDone(url);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        logEvent(330, url, "onFailure", "");
                        markFailed(url);
                    }
                }
            }, new AioJsonHandler.FailureListener() {
                @Override
                public void onError()
                {
                    markFailed(url);
                }
            }));
        }
    }
}
