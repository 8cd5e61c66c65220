/*
 * Adds nothing to ConfigLoader beyond a HONEYCOMB target-API annotation.
 */
package com.calletro.ocvpnaio;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LegacyConfigLoader extends ConfigLoader
{
}
