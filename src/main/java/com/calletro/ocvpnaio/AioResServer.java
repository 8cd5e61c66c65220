/*
 * Holds where flag images are fetched from and the localized country names; toString prints only
 * the flag keys, leaving out their values, the URLs' use and countryValues.
 */
package com.calletro.ocvpnaio;

import java.util.HashMap;
import java.util.Map;

/**
 * The "serverRes" part of the config: where flag images come from and country names by locale.
 */
public class AioResServer {
    String defaultUrl;
    String cdnUrl;
    Map<String, String> flags = new HashMap<>();
    Map<String, CommonDesc> countryValues = new HashMap<>();

    @Override
    public String toString() {
        return "AioResServer [defaultUrl=" + defaultUrl + ", cdnUrl=" + cdnUrl + ", flags=" + flags.keySet() + "]";
    }
}
