/*
 * Holds one announcement's type, its show window in install and expiry days, display hours and
 * localized texts.
 */
package com.calletro.ocvpnaio;

/**
 * An announcement from the master's /announcement; type 1 links to the store listing.
 */
public class Announcement {
    String id;
    int type;
    boolean firstRunShow;
    long minInstallDays;
    long maxInstallDays;
    long minExpireDays;
    long maxExpireDays;
    long durationHours;
    CommonDesc titles;
    CommonDesc descs;
}
