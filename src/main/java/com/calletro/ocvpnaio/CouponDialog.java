/*
 * Shows a dialog with the current coupon's description. OK hands over to the activity's purchase
 * screen through openBuy, and cancel only closes the dialog.
 */
package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.DialogInterface;

import co.azoedream.via.org.full.R;

public class CouponDialog {


    public static void showCouponDialog(final AioActivity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.coupon_title);
        builder.setIcon(R.drawable.money_saving72);
        // AppConfig.coupon must be set before this is called, because getDesc is invoked on it
        // directly.
        builder.setMessage(AppConfig.coupon.getDesc());
        builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.openBuy();
            }
        });
        builder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

}
