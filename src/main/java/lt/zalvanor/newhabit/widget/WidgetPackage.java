/*
 * Registers the bridge module with React Native: each createNativeModules call builds a new
 * WidgetContextModule bound to the given React context and returns it as the only module.
 */
package lt.zalvanor.newhabit.widget;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/** Hands the "NewHabitWidget" bridge module to React Native. */
public class WidgetPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new WidgetContextModule(reactContext));
    }
}
