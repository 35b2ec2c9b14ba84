/*
 * Fills in the hooks BaseAppActivity asks for: the layout and WebView id, LocalPushesReceiver as
 * the class that alarm intents target, and debug mode.
 */
package com.telsaro.base;

import android.content.pm.ApplicationInfo;

import com.telsaro.base.localpushes.LocalPushesReceiver;

public class AppActivity extends BaseAppActivity {
    @Override
    protected int getContentView() {
        return R.layout.activity_app;
    }

    @Override
    protected int getWebViewId() {
        return R.id.webView;
    }

    @Override
    public Class<? extends LocalPushesReceiver> getLocalPushesReceiverClass() {
        return LocalPushesReceiver.class;
    }

    @Override
    public boolean isDebug() {
        // True only for builds marked debuggable in the manifest.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
