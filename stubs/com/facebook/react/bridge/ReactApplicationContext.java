// Stand-in for React Native (the host of this module), whose Java bridge needs native libraries
// that a JVM cannot load: only the members this project calls. Not React Native's code.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/** The application's context, handed to every native module. */
public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
