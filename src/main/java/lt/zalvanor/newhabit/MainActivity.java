package lt.zalvanor.newhabit;

import com.facebook.react.ReactActivity;

/** The launcher activity; React Native shows the app's JavaScript in it. */
public class MainActivity extends ReactActivity {
}
