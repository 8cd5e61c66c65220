/*
 * Stand-in for the Tapjoy offer wall: the real offers can't be reached from here, so it shows
 * that none are available for the user.
 */
package com.tapjoy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class TJCOffers extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // Shows only this text, where Tapjoy loads its offer wall.
        text.setText("No offers available for " + getIntent().getStringExtra("userId"));
        setContentView(text);
    }
}
