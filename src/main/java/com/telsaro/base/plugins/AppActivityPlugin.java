package com.telsaro.base.plugins;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;

// The back key only reaches the game, so the game closes the app through exit().
public class AppActivityPlugin extends AndroidWebViewPlugin {
    public AppActivityPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    @JavascriptInterface
    public void exit() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
