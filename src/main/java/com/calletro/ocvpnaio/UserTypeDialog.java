/*
 * Builds and shows a dialog comparing three user tiers, each row inflated from an item layout with
 * its budget view and an uppercase, colored description. A Buy button and a free-offers button are
 * added only when AppConfig flags leave them enabled, and Cancel is always added. The boolean
 * result tells callers whether a dialog was shown.
 */
package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.azoedream.via.org.full.R;

public class UserTypeDialog {

	public static boolean showUserTypeDialog(AioActivity activity) {
		// Passes onlyPaid as false, so the tier check is skipped and the dialog always shows.
		return showUserTypeDialog(activity, false);
	}

	public static boolean showUserTypeDialogIfPaid(AioActivity activity) {
		return showUserTypeDialog(activity, true);
	}

	public static boolean showUserTypeDialog(final AioActivity activity, boolean onlyPaid) {

		// With onlyPaid true, the method returns false without building anything when
		// shouldShowUserType() is false.
		if ( onlyPaid && !AppConfig.instance.shouldShowUserType() ) {
			return false;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
							
    	LayoutInflater inflater = LayoutInflater.from(activity);
    	LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.user_type_dialog, null);
		// Rows are appended in call order, so tier 0 appears at the top and tier 2 at the bottom.
		addUserTypeItem(inflater, layout, 0, activity);
		addUserTypeItem(inflater, layout, 1, activity);
		addUserTypeItem(inflater, layout, 2, activity);

		// The buy button is added only when isPaymentPortalDisabled() returns false.
		if ( !AppConfig.instance.isPaymentPortalDisabled() ) {
			builder.setPositiveButton(activity.getResources().getText(R.string.buy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.openBuy();
                    }
			});
		}

		// The free offers button is added only when isFreePointsDisabled() returns false.
		if ( !AppConfig.instance.isFreePointsDisabled() ) {
			builder.setNeutralButton(activity.getResources().getText(R.string.get_free), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the free-offers screen through TapjoyLauncher with this activity.
					TapjoyLauncher.showTapjoyOffers(activity);
				}
			});
		}

        builder.setNegativeButton(activity.getResources().getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

		builder.setView(layout);
		
		builder.create().show();
		
		// True means the dialog was built and shown.
		return true;
	}
	
	/**
	 * The row is inflated with attachToRoot false, so it gets the parent's layout params but is
	 * not attached until the addView at the end.
	 */
	private static void addUserTypeItem(LayoutInflater inflater, LinearLayout layout, int tier, Context context) {
		LinearLayout itemLayout = (LinearLayout) inflater.inflate(
				R.layout.user_type_dialog_item, layout,false);
		
		LinearLayout budgetLayout = (LinearLayout) itemLayout
				.findViewById(R.id.userTypeBudget);
		budgetLayout.addView(BudgetTextView.inflateForTier(inflater,
				itemLayout, tier));
		
		TextView tv = (TextView) itemLayout.findViewById(R.id.userTypeDesc);
		tv.setTypeface(AppConfig.instance.getTypeface());
		
		// A tier other than 0, 1 or 2 keeps the item layout's default description text and color.
		if (tier == 0) {
			tv.setText(context.getString(R.string.user_desc_free)
					.toUpperCase());
			tv.setTextColor(context.getResources().getColor(
					R.color.black_dis2));
		} else if (tier == 1) {
			tv.setText(context.getString(R.string.user_desc_vip)
					.toUpperCase());
			tv.setTextColor(context.getResources().getColor(
					R.color.holo_blue_light));
		} else if (tier == 2) {
			tv.setText(context.getString(R.string.user_desc_pro)
					.toUpperCase());
			tv.setTextColor(context.getResources().getColor(
					R.color.holo_green_light));
		}
		layout.addView(itemLayout);

	}

}
