/*
 * Lets the page's JavaScript schedule and cancel local notifications through AlarmManager.
 * schedule reads id, title, message and delay from a JSON object, puts the first three as extras
 * on a broadcast intent for the activity's receiver class, and sets a wakeup alarm. cancel builds
 * an intent for the same class and cancels the alarm. Both wrap the intent through
 * getPendingIntent with the id as request code, so each id owns one alarm.
 */
package com.telsaro.base.localpushes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;
import com.telsaro.base.plugins.AndroidWebViewPlugin;

import org.json.JSONException;

import java.util.Map;

// Local notifications that the game schedules: an alarm per id, delivered to the activity's LocalPushesReceiver.
public class LocalPushesPlugin extends AndroidWebViewPlugin {
    private static final String TAG = LocalPushesPlugin.class.getSimpleName();

    public LocalPushesPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    // json: {"id": ..., "title": ..., "message": ..., "delay": seconds}
    @JavascriptInterface
    public void schedule(String json) {
        Log.d(TAG, "schedule " + json);
        try {
            Map<String, String> params = Utils.convertJsonToMap(json);
            int id = Integer.parseInt(params.get("id"));
            Intent intent = new Intent(activity, activity.getLocalPushesReceiverClass())
                    .putExtra("id", id)
                    .putExtra("title", params.get("title"))
                    .putExtra("message", params.get("message"));
            // Delay is in seconds: a delay of 60 gives now plus 60000 ms.
            long time = System.currentTimeMillis() + Long.parseLong(params.get("delay")) * 1000;
            getAlarmManager().set(AlarmManager.RTC_WAKEUP, time, getPendingIntent(id, intent));
        } catch (JSONException e) {
            Log.d(TAG, "schedule error " + json, e);
        }
    }

    @JavascriptInterface
    public void cancel(int id) {
        Log.d(TAG, "cancel " + id);
        // Extras don't count when PendingIntents are matched, so this bare intent finds the alarm
        // scheduled with the same id.
        getAlarmManager().cancel(getPendingIntent(id, new Intent(activity, activity.getLocalPushesReceiverClass())));
    }

    private PendingIntent getPendingIntent(int id, Intent intent) {
        // FLAG_UPDATE_CURRENT puts a rescheduled id's new extras into the existing PendingIntent,
        // and set on that PendingIntent replaces the earlier alarm.
        return PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }
}
