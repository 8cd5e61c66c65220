/*
 * Maps locale keys to texts and resolves one for the device's default locale.
 */
package com.calletro.ocvpnaio;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Texts by locale, keyed like "zh_CN" or "en_US".
 */
public class CommonDesc {
    Map<String, String> localeValues = new HashMap<>();

    /**
     * The text for the default locale, then for its language alone, then any text held.
     */
    public static String getDesc(CommonDesc desc) {
        if (desc == null || desc.localeValues == null || desc.localeValues.isEmpty()) {
            return "";
        }
        // Example: with default locale en_US and values {"en": "Hi", "zh_CN": "Ni hao"}, "en_US"
        // misses, "en" matches and "Hi" is returned.
        Locale locale = Locale.getDefault();
        String text = desc.localeValues.get(locale.getLanguage() + "_" + locale.getCountry());
        if (text == null) {
            text = desc.localeValues.get(locale.getLanguage());
        }
        // The last fallback takes whichever entry the HashMap iterates first, so with several
        // entries the choice is not fixed.
        return text != null ? text : desc.localeValues.values().iterator().next();
    }
}
