// Stand-in for React Native (the host of this module), whose Java bridge needs native libraries
// that a JVM cannot load: only the members this project calls. Not React Native's code.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** A set of native modules that the host creates when JavaScript starts. */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
