/*
 * Asks the user to rate the app: a click on the view it listens to shows a prebuilt dialog, and
 * the positive button opens a store listing. The package shown is chosen from promotion and
 * configured names, falling back to the app's own. The market app is tried before the web store
 * page, and a toast appears if neither can open.
 */
package com.calletro.ocvpnaio;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import co.azoedream.via.org.full.R;

public class RateAppDialog implements View.OnClickListener {
	Context context;
	AlertDialog dialog;

	/**
	 * When true, openStoreListing does nothing until AppConfig.aliveLevel reaches 1.
	 */
	boolean checkRateCount = true;

	static String marketPackage;

	public RateAppDialog(Context context, boolean checkRateCount) {
		this.context = context;

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setMessage(this.context.getString(R.string.rate_request));
		builder.setPositiveButton(this.context.getString(R.string.rate_positive), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				openStoreListing();
			}
		});
		builder.setNegativeButton(this.context.getString(R.string.rate_negative), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		this.dialog = builder.create();
		this.checkRateCount = checkRateCount;
	}

	/**
	 * Returns false instead of throwing when no installed activity handles the intent, so the
	 * caller can try the next address.
	 */
	private boolean launchIntent(Intent intent) {
		try {
			this.context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		this.dialog.show();
	}

	public void openStoreListing() {
		if (this.checkRateCount && AppConfig.aliveLevel < 1) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		String pkgName = null;
		// Priority runs from lowest to highest: the promo package, then a configured rate package
		// that overrides it whenever non-null. The app's own package is used if the result is null
		// or blank.
		if (AppConfig.instance.isRateToPromo()) {
			pkgName = getPromoPackage();
		}
		if (AppConfig.instance.getRatePkgName() != null) {
			pkgName = AppConfig.instance.getRatePkgName();
		}
		if (pkgName == null || pkgName.trim().equals("")) {
			pkgName = this.context.getResources().getResourcePackageName(R.string.app_name);
		}
		// The first resolved package is kept for the rest of the process
		if (marketPackage == null) {
			marketPackage = pkgName;
		}
		pkgName = marketPackage;

		intent.setData(Uri.parse("market://details?id=" + pkgName));
		if (!launchIntent(intent)) {
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName));
			if (!launchIntent(intent)) {
				Toast.makeText(this.context, R.string.market_not_found, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private String getPromoPackage() {
		return BonusCodeStore.readFile("fromPromoAppPkg");
	}
}
