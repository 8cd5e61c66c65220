/*
 * Row type for the ClientConfig table: an integer uid key plus an optional server_cache text
 * stored with it.
 */
package com.calletro.ocvpnaio;

public class ClientConfig {

    private int uid;
    private String serverCache;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getServerCache() {
        return serverCache;
    }

    public void setServerCache(String serverCache) {
        this.serverCache = serverCache;
    }
}
