// Stand-in for React Native (the host of this module), whose Java bridge needs native libraries
// that a JVM cannot load: only the members this project calls. Not React Native's code.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putString(String key, String value);

    void putDouble(String key, double value);

    void putMap(String key, WritableMap value);

    /** The entries as put, nested maps left as they are. */
    HashMap<String, Object> toHashMap();
}
