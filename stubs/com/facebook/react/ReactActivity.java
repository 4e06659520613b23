// Stand-in for React Native (the host of this module), whose Java bridge needs native libraries
// that a JVM cannot load: only the members this project calls. Not React Native's code.
// Here it is a plain activity: the JavaScript app that React Native would show is not part of
// this project.
package com.facebook.react;

import androidx.appcompat.app.AppCompatActivity;

public class ReactActivity extends AppCompatActivity {
}
