package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import co.azoedream.via.org.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void mainScreenInflatesFromItsLayout() {
        AioActivity activity = Robolectric.buildActivity(AioActivity.class).setup().get();
        Button connect = activity.findViewById(R.id.connectButton);
        assertEquals("Connect", connect.getText().toString());
        assertNotNull(activity.<ListView>findViewById(R.id.serverListView).getAdapter());
        assertEquals(5, activity.<Spinner>findViewById(R.id.speedTestSpinner).getAdapter().getCount());
    }
}
