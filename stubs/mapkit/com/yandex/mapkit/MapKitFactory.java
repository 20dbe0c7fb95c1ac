// Stand-in for the Yandex MapKit map renderer, which is not served: only what the app calls.
package com.yandex.mapkit;

import android.content.Context;

public class MapKitFactory {
    private static final MapKitFactory instance = new MapKitFactory();

    public static void setApiKey(String apiKey) {
        // The stand-in draws no tiles, so it needs no key.
    }

    public static void initialize(Context context) {
        // Nothing to load: the stand-in has no native part.
    }

    public static MapKitFactory getInstance() {
        return instance;
    }

    public void onStart() {
    }

    public void onStop() {
    }
}
