package com.lorratro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Starts MainActivity as the launcher does and reads what the app gives back to its page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, TextPdfDocument.class})
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    RecordingWebView web;

    void grant(String... permissions) { shadowOf(app).grantPermissions(permissions); }

    void deny(String... permissions) { shadowOf(app).denyPermissions(permissions); }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = Shadow.extract(webView());
        return activity;
    }

    WebView webView() { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) { return (T) web.getJavascriptInterface(name); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    List<JSONObject> events(String name) throws Exception { return web.events(name); }

    JSONObject last(String name) throws Exception {
        List<JSONObject> all = web.events(name);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The permission prompt's answer, as the platform hands it to the activity. */
    void answerPermissions(int requestCode) {
        activity.onRequestPermissionsResult(requestCode, new String[0], new int[0]);
    }
}
