// Stand-in for Yandex AppMetrica's YandexMetrica (com.yandex.metrica), an analytics service: accepts
// the calls and logs them; nothing is sent.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class YandexMetrica {

    private static final String TAG = "YandexMetrica";

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        Log.i(TAG, "activate (stand-in, nothing sent): api key " + config.apiKey);
    }

    public static void enableActivityAutoTracking(Application application) {
        Log.i(TAG, "enableActivityAutoTracking (stand-in, nothing tracked)");
    }
}
