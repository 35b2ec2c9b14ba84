/*
 * Static helpers for converting between JSON text and string maps, and for reading bundled asset
 * files as UTF-8 text. The project.json helpers read from assets on every call through the
 * activity returned by BaseAppActivity.getInstance(), so they work only after its onCreate has
 * begun.
 */
package com.telsaro.base;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    public static final String SOURCE_AMAZON = "amazon";
    public static final String SOURCE_ANDROID = "android";

    /**
     * Values are read with getString, so the map holds only strings; malformed input throws
     * JSONException to the caller.
     */
    public static HashMap<String, String> convertJsonToMap(String jsonString) throws JSONException {
        Log.d(TAG, "convertJsonToMap " + jsonString);
        final JSONObject parameters = new JSONObject(jsonString);

        final HashMap<String, String> map = new HashMap<>();
        final Iterator<String> iterator = parameters.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            map.put(key, parameters.getString(key));
        }
        return map;
    }

    public static JSONObject convertMapToJson(Map<String, String> args) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> arg: args.entrySet()) {
            // An entry that put rejects is logged and skipped; the remaining entries are still
            // added.
            try {
                jsonObject.put(arg.getKey(), arg.getValue());
            } catch (JSONException e) {
                Log.d(TAG, "convertMapToJson error " + e.getMessage(), e);
            }
        }
        return jsonObject;
    }

    public static String loadConfigFile(String fn) {
        try {
            InputStream stream = BaseAppActivity.getInstance().getAssets().open(fn);
            // The buffer size comes from available() and a single read fills it; an IOException
            // becomes a RuntimeException naming the file.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            return new String(buffer, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Error loading " + fn, e);
        }
    }

    public static String loadSDKBoxConfig() {
        return loadConfigFile("res/sdkbox_config.json");
    }

    public static String loadProjectJson() {
        return loadConfigFile("project.json");
    }

    public static String getSource() {
        String projectJson = loadProjectJson();
        try {
            JSONObject json = new JSONObject(projectJson);
            // getString throws when the key is missing, which surfaces as a RuntimeException.
            return json.getString("source");
        } catch (JSONException e) {
            throw new RuntimeException("Error parse source", e);
        }
    }

    public static String getExternalIndexHtml() {
        String projectJson = loadProjectJson();
        try {
            JSONObject json = new JSONObject(projectJson);
            if (json.has("externalIndexHtml")) {
                // The millisecond timestamp makes each call return a different URL; without the
                // key, null is returned below.
                return json.getString("externalIndexHtml") + "?_t=" + System.currentTimeMillis();
            }
        } catch (JSONException e) {
            throw new RuntimeException("Error parse source", e);
        }
        return null;
    }
}
