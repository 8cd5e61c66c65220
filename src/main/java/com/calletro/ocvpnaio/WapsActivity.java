/*
 * On creation, shows the pay_deprecated string as a long toast; no layout is set.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import co.azoedream.via.org.full.R;

public class WapsActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Toast.makeText(getApplicationContext(), R.string.pay_deprecated, Toast.LENGTH_LONG).show();
	}

}
