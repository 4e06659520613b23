// Stand-in for React Native (the host of this module), whose Java bridge needs native libraries
// that a JVM cannot load: only the members this project calls. Not React Native's code.
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Holds the application's packages; the host asks it for them when JavaScript starts. */
public abstract class ReactNativeHost {
    protected ReactNativeHost(Application application) {
    }

    public abstract List<ReactPackage> getPackages();
}
