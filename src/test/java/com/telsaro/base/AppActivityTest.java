/*
 * Robolectric tests that build AppActivity and check it from outside. Each test gets a fresh
 * activity from the field initializers and reaches plugins by the JavaScript interface names they
 * are registered under. Results are read from shadows of the WebView, looper, alarm manager and
 * notification manager. The tests cover the launch page, link routing, lifecycle and back-key
 * messages to the game, crash handler chaining, the visible-frame resize, Utils and each plugin.
 */
package com.telsaro.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.telsaro.base.localpushes.LocalPushesPlugin;
import com.telsaro.base.plugins.AppActivityPlugin;
import com.telsaro.base.plugins.DeviceInfoPlugin;
import com.telsaro.base.plugins.LocalStoragePlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private static final String INDEX = "file:///android_asset/index.html";

    /**
     * setup() takes the activity through create, start and resume, so each test begins with a
     * resumed activity and the WebView already loaded.
     */
    private final ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
    private final AppActivity activity = controller.get();
    private final ShadowWebView webView = shadowOf(activity.webView);

    /**
     * Returns the object added under that JavaScript interface name; the tests expect each plugin
     * under its own simple class name.
     */
    private Object plugin(String name) {
        return webView.getJavascriptInterface(name);
    }

    /**
     * Dynamic proxy that answers every method with the parsed URL; the client is expected to ask
     * only for getUrl.
     */
    private static WebResourceRequest request(final String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return Uri.parse(url);
                    }
                });
    }

    @Test
    public void launchLoadsIndexWithPluginsFullscreen() {
        assertEquals(INDEX, webView.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        for (String name : new String[] {"LocalStoragePlugin", "DeviceInfoPlugin", "LocalPushesPlugin", "AppActivityPlugin"}) {
            assertEquals(name, plugin(name).getClass().getSimpleName());
        }
        // Non-zero only if the window carries the fullscreen flag.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void linksReloadIndexOrOpenElsewhere() {
        WebViewClient client = webView.getWebViewClient();
        // Loading another page first means the last loaded URL can only be INDEX again if the
        // client reloaded it.
        activity.webView.loadUrl("about:blank");
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(INDEX)));
        assertEquals(INDEX, webView.getLastLoadedUrl());

        // An outside link is consumed and handed to an ACTION_VIEW activity instead of the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/", intent.getDataString());

        // With checkActivities on, starting an intent that nothing resolves throws. The nowhere:
        // link therefore checks that the client still returns true, starts nothing and leaves the
        // activity running.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("nowhere:x")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheGame() {
        controller.pause();
        // The looper clock is advanced so delayed posts run. Pause must reach the game within 1
        // second and resumeNative within 10 seconds.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(webView.getLastEvaluatedJavascript().contains("cc.game.pause()"));
        controller.resume();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(webView.getLastEvaluatedJavascript().contains("cc.game.resumeNative()"));
        // A full teardown must destroy the WebView.
        controller.pause().stop().destroy();
        assertTrue(webView.wasDestroyCalled());
    }

    @Test
    public void backKeyGoesToTheGame() {
        activity.onBackPressed();
        // The back press must turn into JavaScript naming cc.KEY.back once queued main-thread work
        // has run.
        ShadowLooper.idleMainLooper();
        assertTrue(webView.getLastEvaluatedJavascript().contains("cc.KEY.back"));
    }

    @Test
    public void crashReachesPreviousHandler() {
        final AtomicReference<Throwable> seen = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The recorder is installed before the second activity is set up, so that activity finds
        // it as the default already in place. A crash sent through the resulting default must
        // arrive at the recorder unchanged.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                seen.set(e);
            }
        });
        try {
            Robolectric.buildActivity(AppActivity.class).setup();
            Exception crash = new IllegalStateException();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, seen.get());
        } finally {
            // Restores the runner's handler so other tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void contentFollowsVisibleFrame() {
        View content = activity.webView;
        // Running a global layout by hand fires SoftInputAssist's listener. The test treats the
        // WebView as the content child whose height the listener sets.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        Rect frame = new Rect();
        content.getWindowVisibleDisplayFrame(frame);
        assertEquals(frame.height(), content.getLayoutParams().height);
    }

    @Test
    public void utilsConvertAndLoadConfig() throws Exception {
        // The number 1 comes back as the string "1".
        assertEquals("{\"a\":\"1\"}", Utils.convertMapToJson(Utils.convertJsonToMap("{\"a\": 1}")).toString());
        assertEquals("{}", Utils.loadSDKBoxConfig().trim());
        // A missing config file must raise a RuntimeException whose message names the file.
        try {
            Utils.loadConfigFile("missing.json");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("missing.json"));
        }
    }

    @Test
    public void localStorageOutlivesTheActivity() {
        LocalStoragePlugin storage = (LocalStoragePlugin) plugin("LocalStoragePlugin");
        storage.setItem("a", "1");
        storage.setItem("b", "2");
        storage.setItem("b", "3");
        // b was written twice. Tearing the activity down and reading through a new activity's
        // plugin proves that the values, 1 and the later 3, came from the database.
        controller.pause().stop().destroy();

        AppActivity next = Robolectric.buildActivity(AppActivity.class).setup().get();
        storage = (LocalStoragePlugin) shadowOf(next.webView).getJavascriptInterface("LocalStoragePlugin");
        assertEquals("1", storage.getItem("a"));
        assertEquals("3", storage.getItem("b"));
        assertNull(storage.getItem("never"));
        storage.removeItem("a");
        assertNull(storage.getItem("a"));
        storage.clear();
        assertNull(storage.getItem("b"));
    }

    @Test
    public void deviceInfoAndExit() throws Exception {
        JSONObject info = new JSONObject(((DeviceInfoPlugin) plugin("DeviceInfoPlugin")).getDeviceInfo());
        assertEquals("android", info.getString("source"));
        assertEquals(android.os.Build.MODEL, info.getString("model"));

        ((AppActivityPlugin) plugin("AppActivityPlugin")).exit();
        // exit posts finish to the main thread, so the looper must run before isFinishing turns
        // true.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localPushesScheduleNotifyAndCancel() {
        LocalPushesPlugin pushes = (LocalPushesPlugin) plugin("LocalPushesPlugin");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Invalid JSON is caught inside schedule and leaves no alarm.
        pushes.schedule("not json");
        assertEquals(Collections.emptyList(), alarms.getScheduledAlarms());

        long now = System.currentTimeMillis();
        pushes.schedule("{\"id\": 7, \"title\": \"Come back\", \"message\": \"Lives are full\", \"delay\": 60}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // A delay of 60 must put the trigger about 60000 ms after now; 5000 ms of slack covers the
        // time the call takes.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 60000) < 5000);

        // Firing delivers the broadcast to LocalPushesReceiver, whose notification under id 7 must
        // carry the title and message.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lives are full", notification.extras.getString(Notification.EXTRA_TEXT));

        pushes.schedule("{\"id\": 8, \"title\": \"t\", \"message\": \"m\", \"delay\": 5}");
        pushes.cancel(8);
        // An empty list also requires that firing the alarm for 7 removed it, and that cancel(8)
        // matched the alarm set just before.
        assertEquals(Collections.emptyList(), alarms.getScheduledAlarms());
    }
}
