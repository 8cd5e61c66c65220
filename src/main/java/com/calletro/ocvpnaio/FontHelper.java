/*
 * Loads the bundled Ubuntu font once and caches it statically, and applies a given typeface to the
 * platform action bar title.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontHelper {
	static Typeface cachedTypeface;

	public static Typeface getUbuntuTypeface(Context context) {
		if (cachedTypeface == null) {
			cachedTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-Regular.ttf");
		}
		return cachedTypeface;
	}

	public static void applyActionBarTypeface(Activity activity, Typeface typeface) {
		// The framework id is looked up by name. If the activity has no such title view,
		// findViewById yields null and setTypeface throws.
		int resId = activity.getResources().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitle = (TextView) activity.findViewById(resId);
		actionBarTitle.setTypeface(typeface);
	}
}
