/*
 * Shows the intro layout and closes itself when its start button is tapped.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import co.azoedream.via.org.full.R;

/**
 * First-run introduction shown over the main screen; its button closes it.
 */
public class IntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        findViewById(R.id.introStartButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish returns to the activity underneath; no result is set.
                finish();
            }
        });
    }
}
