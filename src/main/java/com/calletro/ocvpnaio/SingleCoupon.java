/*
 * Coupon data whose pricePercentage starts at 1.0 unless set; getDesc gives "" when descs is null.
 */
package com.calletro.ocvpnaio;

/**
 * A discount coupon from the master's /coupon.
 */
public class SingleCoupon {
    String couponCode;
    float pricePercentage = 1.0f;
    long durationHours;
    long delayShowSeconds;
    CommonDesc descs;

    public String getDesc() {
        return CommonDesc.getDesc(descs);
    }
}
