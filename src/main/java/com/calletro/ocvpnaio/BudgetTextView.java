/*
 * Builds a tier badge in code rather than from a layout: the tier number picks a label and
 * background colour, then white centred text is applied.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import co.azoedream.via.org.full.R;

/**
 * The tier badge: FREE, VIP or PRO on the tier's colour.
 */
public class BudgetTextView extends TextView {

    public BudgetTextView(Context context) {
        super(context);
    }

    public static BudgetTextView inflateForTier(LayoutInflater inflater, ViewGroup parent, int tier) {
        Context context = inflater.getContext();
        BudgetTextView badge = new BudgetTextView(context);
        // These defaults cover tier 0 and any value other than 1 or 2, so tier 5 also shows FREE.
        int text = R.string.user_desc_free;
        int color = R.color.black_dis2;
        if (tier == 1) {
            text = R.string.user_desc_vip;
            color = R.color.holo_blue_light;
        } else if (tier == 2) {
            text = R.string.user_desc_pro;
            color = R.color.holo_green_light;
        }
        // Upper-cased with the device's default locale.
        badge.setText(context.getString(text).toUpperCase());
        badge.setBackgroundColor(context.getResources().getColor(color));
        badge.setTextColor(0xFFFFFFFF);
        badge.setGravity(Gravity.CENTER);
        // setPadding takes pixels, so the spacing does not scale with screen density.
        badge.setPadding(8, 2, 8, 2);
        return badge;
    }
}
