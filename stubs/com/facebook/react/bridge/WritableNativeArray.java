// Stand-in for React Native (the host of this module), whose Java bridge needs native libraries
// that a JVM cannot load: only the members this project calls. Not React Native's code.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override
    public void pushMap(WritableMap map) {
        values.add(map);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(values);
    }
}
