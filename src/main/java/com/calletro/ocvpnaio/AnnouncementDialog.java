/*
 * Shows an announcement as an alert dialog, but only when AppConfig allows it for that item. Type
 * 0 gets only an OK button. Any other type also gets a Cancel button that just closes the dialog.
 * Type 1 adds a bag icon, and its OK button opens the store listing through RateAppDialog.
 */
package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.DialogInterface;

import co.azoedream.via.org.full.R;

public class AnnouncementDialog
{
    public static void showAnnouncement(final Announcement item, final AioActivity activity)
    {
        if(!AppConfig.instance.shouldShowAnnouncement(item)) {
            return;
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setCancelable(true);
        // Title and message are both resolved through CommonDesc.getDesc from the item's lists.
        ab.setTitle(CommonDesc.getDesc(item.titles));
        if(item.type == 1) {
            ab.setIcon(R.drawable.travelerbag);
        }

        if(item.type != 0) {
            ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (item.type == 1) {
                    RateAppDialog rate = new RateAppDialog(activity, false);
                    rate.openStoreListing();
                }
            }
        });

        ab.setMessage(CommonDesc.getDesc(item.descs));
        ab.create().show();
    }
}
