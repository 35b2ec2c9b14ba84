/*
 * Base for objects exposed to page scripts: holds the WebView and host activity, and delegates
 * script posting, main-thread work and the debug flag to that activity.
 */
package com.telsaro.base.plugins;

import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class AndroidWebViewPlugin {
    private static final String TAG = AndroidWebViewPlugin.class.getSimpleName();

    protected final BaseAppActivity activity;
    protected final WebView webView;

    protected AndroidWebViewPlugin(WebView webView, BaseAppActivity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    protected void postJavascript(String script) {
        activity.postJavascript(script);
    }

    protected void runOnMainThread(Runnable action) {
        activity.runOnMainThread(action);
    }

    // URL-encodes the string, keeping spaces as %20 instead of '+'
    protected String encode(String msg) {
        try {
            msg = msg.replaceAll(" ", "%20");
            msg = URLEncoder.encode(msg, "UTF-8");
            return msg.replaceAll("%2520", "%20");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "encode error", e);
            return msg;
        }
    }

    protected boolean isDebug() {
        return activity.isDebug();
    }
}
