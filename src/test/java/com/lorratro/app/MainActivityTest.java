package com.lorratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    @Test
    public void startsOnThePackagedPageWithTheBridges() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecordingWebView shadow = Shadow.extract(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("LorratroProximity") instanceof LorratroProximityBridge);
        System.out.println("scripts " + shadow.scripts);
        System.out.println("pkg " + activity.getPackageName() + " flags " + activity.getApplicationInfo().flags);
    }
}
