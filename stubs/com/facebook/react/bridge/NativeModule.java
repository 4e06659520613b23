// Stand-in for React Native (the host of this module), whose Java bridge needs native libraries
// that a JVM cannot load: only the members this project calls. Not React Native's code.
package com.facebook.react.bridge;

public interface NativeModule {
    /** The name JavaScript finds the module under. */
    String getName();
}
