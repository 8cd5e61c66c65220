/*
 * Plain fields for one offer: points cost and VIP days granted.
 */
package com.calletro.ocvpnaio;

/**
 * One points exchange plan: so many points for so many VIP days.
 */
public class TapjoyExchangeConfig {
    int exchangeType;
    int points;
    int vipDays;
}
