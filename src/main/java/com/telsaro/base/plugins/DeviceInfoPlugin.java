/*
 * Gives the page a JSON object of device facts: source from Utils, model, Android release, default
 * language, and the isDebug result as the text true or false. All values are strings.
 */
package com.telsaro.base.plugins;

import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceInfoPlugin extends AndroidWebViewPlugin {
    public DeviceInfoPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("source", Utils.getSource());
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        // Language only, such as en, without the country.
        info.put("language", Locale.getDefault().getLanguage());
        info.put("debug", String.valueOf(isDebug()));
        return Utils.convertMapToJson(info).toString();
    }
}
