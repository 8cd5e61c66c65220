/*
 * Gives a ProgressWheel one of three preset looks and starts it spinning. Primary and secondary
 * share the large bar size and differ only in color. Compact uses the small bar with the secondary
 * color. Each apply method sets size, then color, then calls spin.
 */
package com.calletro.ocvpnaio;

import com.todddavies.components.progressbar.ProgressWheel;

public class ProgressWheelStyler {
    public static void applyPrimaryStyle(ProgressWheel wheel) {
        setLargeBar(wheel);
        setPrimaryColor(wheel);
        wheel.spin();
    }

    public static void applySecondaryStyle(ProgressWheel wheel) {
        setLargeBar(wheel);
        setSecondaryColor(wheel);
        wheel.spin();
    }

    public static void applyCompactStyle(ProgressWheel wheel) {
        setCompactBar(wheel);
        setSecondaryColor(wheel);
        wheel.spin();
    }

    private static void setPrimaryColor(ProgressWheel wheel) {
        wheel.setBarColor(0xFF0099CC); //blue
    }

    private static void setSecondaryColor(ProgressWheel wheel) {
        wheel.setBarColor(0xFF53A93F); //green
    }

    private static void setLargeBar(ProgressWheel wheel) {
        wheel.setBarWidth(35);
        wheel.setBarLength(400);
        wheel.setRimWidth(2);
    }

    private static void setCompactBar(ProgressWheel wheel) {
        wheel.setBarWidth(20);
        wheel.setBarLength(50);
        wheel.setRimWidth(2);
    }
}
