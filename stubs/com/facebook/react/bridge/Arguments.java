// Stand-in for React Native (the host of this module), whose Java bridge needs native libraries
// that a JVM cannot load: only the members this project calls. Not React Native's code.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /** Strings and numbers as they are, nested maps as nested Bundles. */
    public static Bundle toBundle(WritableMap map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.toHashMap().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof WritableMap) {
                bundle.putBundle(entry.getKey(), toBundle((WritableMap) value));
            } else if (value instanceof Double) {
                bundle.putDouble(entry.getKey(), (Double) value);
            } else {
                bundle.putString(entry.getKey(), (String) value);
            }
        }
        return bundle;
    }
}
