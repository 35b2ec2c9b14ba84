/*
 * Hosts a web page in a full-screen WebView and bridges it to native code. onCreate installs a
 * chained crash handler, configures the WebView, registers four plugin objects as JavaScript
 * interfaces, then loads the bundled or configured index page. Lifecycle callbacks pause and
 * resume the WebView and its timers, and repeatedly ask the page's cc.game object to pause or
 * resume. Links other than the index are handed to the system, and the last one is kept for crash
 * reports.
 */
package com.telsaro.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.telsaro.base.localpushes.LocalPushesPlugin;
import com.telsaro.base.localpushes.LocalPushesReceiver;
import com.telsaro.base.plugins.AppActivityPlugin;
import com.telsaro.base.plugins.DeviceInfoPlugin;
import com.telsaro.base.plugins.LocalStoragePlugin;

import java.util.Arrays;
import java.util.Date;

public abstract class BaseAppActivity extends AppCompatActivity {
    private static final String TAG = BaseAppActivity.class.getSimpleName();
    /**
     * Static and mutable: onCreate swaps in the external URL from project.json when one is
     * present, and the index check in shouldOverrideUrlLoading compares against this exact string.
     */
    private static String INDEX_HTML = "file:///android_asset/index.html";

    private AppActivityPlugin appActivity;
    private LocalStoragePlugin localStorage;
    private DeviceInfoPlugin deviceInfo;
    private LocalPushesPlugin localPushes;
    protected WebView webView;
    private SoftInputAssist softInputAssist;

    /**
     * Checked when each delayed runnable runs, so a pause quickly followed by a resume cancels the
     * pending pause calls.
     */
    private boolean paused = false;
    /**
     * Last external navigation message, appended to the next uncaught exception report.
     */
    private String lastShouldOverrideUrlLoading = null;
    private Handler mainLoopHandler;

    /**
     * Set first in onCreate because Utils.loadConfigFile reads assets through getInstance(), which
     * getExternalIndexHtml uses later in onCreate.
     */
    private static BaseAppActivity instance;
    /**
     * Remembers the handler this class installed, so a recreated activity replaces it instead of
     * chaining to it.
     */
    private static Thread.UncaughtExceptionHandler ownUncaughtExceptionHandler;
    private static Thread.UncaughtExceptionHandler chainedUncaughtExceptionHandler;

    protected abstract int getContentView();
    protected abstract int getWebViewId();

    public abstract Class<? extends LocalPushesReceiver> getLocalPushesReceiverClass();
    public abstract boolean isDebug();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        instance = this;
        super.onCreate(savedInstanceState);

        setContentView(getContentView());

        initExceptionHandler();

        mainLoopHandler = new Handler(Looper.getMainLooper());

        webView = findViewById(getWebViewId());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                final Uri url = request.getUrl();
                // Navigating to the index page is treated as a reload inside the WebView
                if (INDEX_HTML.equals(url.toString())) {
                    Log.d(TAG, "location.reload " + INDEX_HTML);
                    webView.loadUrl(INDEX_HTML);
                    return true;
                }
                lastShouldOverrideUrlLoading = "shouldOverrideUrlLoading " + request.getUrl().toString() + " " + new Date();
                Log.d(TAG, lastShouldOverrideUrlLoading);
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(intent);
                    return true;
                } catch (Exception e) {
                    Log.d(TAG, lastShouldOverrideUrlLoading, e);
                    final RuntimeException runtimeException = new RuntimeException(lastShouldOverrideUrlLoading, e);
                    lastShouldOverrideUrlLoading = null;
                    recordException(runtimeException);
                    return true;
                }
            }
        });
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        // Runs before loadUrl so the interfaces exist when the page first loads.
        initPlugins();

        // Null unless project.json has externalIndexHtml; the returned URL carries a ?_t=<current
        // millis> query.
        String externalIndexHtml = Utils.getExternalIndexHtml();
        if (externalIndexHtml != null) {
            INDEX_HTML = externalIndexHtml;
            webSettings.setAppCacheEnabled(true);
            webSettings.setAppCachePath(getBaseContext().getCacheDir().getPath());
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            Log.d(TAG, "indexHtml " + INDEX_HTML);
        }
        webView.loadUrl(INDEX_HTML);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        softInputAssist = new SoftInputAssist(this);
    }

    /**
     * Each plugin is visible to page scripts as a global named like its class, for example
     * window.DeviceInfoPlugin.
     */
    protected void initPlugins() {
        localStorage = new LocalStoragePlugin(webView, this);
        deviceInfo = new DeviceInfoPlugin(webView, this);
        localPushes = new LocalPushesPlugin(webView, this);
        appActivity = new AppActivityPlugin(webView, this);

        webView.addJavascriptInterface(localStorage, "LocalStoragePlugin");
        webView.addJavascriptInterface(deviceInfo, "DeviceInfoPlugin");
        webView.addJavascriptInterface(localPushes, "LocalPushesPlugin");
        webView.addJavascriptInterface(appActivity, "AppActivityPlugin");
    }

    protected void recordException(Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }

    private void initExceptionHandler() {
        // Only a foreign default handler is saved for chaining; if the default is this class's own
        // from an earlier activity, the saved one is reused, so handlers never stack across
        // onCreate calls.
        if (Thread.getDefaultUncaughtExceptionHandler() != ownUncaughtExceptionHandler) {
            chainedUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = chainedUncaughtExceptionHandler;
        // Records the error plus any pending navigation message, then forwards it to the chained
        // handler or, if there was none, exits with status 1.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                String msg = "uncaughtException";
                if (lastShouldOverrideUrlLoading != null) {
                    msg += lastShouldOverrideUrlLoading;
                    lastShouldOverrideUrlLoading = null;
                }
                RuntimeException runtimeException = new RuntimeException(msg, e);
                recordException(runtimeException);

                if (defaultUncaughtExceptionHandler != null) {
                    defaultUncaughtExceptionHandler.uncaughtException(t, e);
                } else {
                    com.buongiorno.wrapper.util.Utils.exit(1);
                }
            }
        });
        ownUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (localStorage != null) {
            localStorage.destroy();
            localStorage = null;
        }
        // Once this is null, postJavascript and the pending pause and resume runnables do nothing.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        if (softInputAssist != null) {
            softInputAssist.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        webView.onPause();
        super.onPause();
        paused = true;

        gamePause();
        if (softInputAssist != null) {
            softInputAssist.onPause();
        }
    }

    // Repeatedly asks the game to pause after a few delays while the activity stays paused
    private void gamePause() {
        if (webView == null) {
            return;
        }

        // Five checks, after 1, 2, 3, 5 and 10 seconds (delay * 1000 ms); each one pauses the game
        // only if the activity is still paused and the game is not, so the repeats are harmless.
        for (int delay: Arrays.asList(1, 2, 3, 5, 10)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (paused) {
                        postJavascript("if (!cc.game.isPaused()) { console.log('AppActivity pause game'); cc.game.pause();}");
                    }
                }
            }, delay * 1000);
        }

    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();

        webView.resumeTimers();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();

        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        webView.onResume();
        paused = false;

        gameResume();
        if (softInputAssist != null) {
            softInputAssist.onResume();
        }
    }

    // Repeatedly asks the game to resume after a few delays while the activity stays resumed
    private void gameResume() {
        if (webView == null) {
            return;
        }

        for (int delay: Arrays.asList(1, 2, 3, 5, 10)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Calls resumeNative only if the activity is still resumed, the game reports
                    // paused and the page defines resumeNative.
                    if (!paused) {
                        postJavascript("if (cc.game.isPaused() &&  cc.game.resumeNative) { console.log('AppActivity resume game'); cc.game.resumeNative();}");
                    }
                }
            }, delay * 1000);
        }
    }

    public void postJavascript(final String script) {
        if (webView == null) {
            return;
        }

        // Queues the script onto the WebView's thread, so callers on other threads can use it; the
        // evaluation result is discarded.
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        postJavascript("cc.eventManager.dispatchEvent(new cc.EventKeyboard(cc.KEY.back, false))");
    }

    /**
     * mainLoopHandler exists only after onCreate, so this must not be called earlier.
     */
    public void runOnMainThread(Runnable action) {
        mainLoopHandler.post(action);
    }

    /**
     * Null until the first onCreate; afterwards the most recently created activity.
     */
    public static BaseAppActivity getInstance() {
        return instance;
    }

}
