/*
 * Gives React Native its host, which is created once with the application and returned by every
 * getReactNativeHost call; its package list holds only WidgetPackage, and Fixtures.module walks
 * this same list to find the bridge module.
 */
package lt.zalvanor.newhabit;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

import lt.zalvanor.newhabit.widget.WidgetPackage;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public List<ReactPackage> getPackages() {
            return Collections.singletonList(new WidgetPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
