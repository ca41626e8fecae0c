package com.lorratro.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app evaluates in the WebView, where Robolectric keeps only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    /** The details of the window events of this name, oldest first. */
    List<JSONObject> events(String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        String head = "window.dispatchEvent(new CustomEvent('" + name + "',{detail:";
        for (String script : scripts)
            if (script.startsWith(head)) out.add(new JSONObject(script.substring(head.length(), script.length() - 4)));
        return out;
    }
}
