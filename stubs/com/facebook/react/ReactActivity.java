// Stand-in for React Native's ReactActivity (React Native's runtime cannot run on a JVM): it creates the
// native modules of the application's packages and shows a plain root view naming the component; no JavaScript runs.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactActivity extends Activity {

  private final List<NativeModule> nativeModules = new ArrayList<>();
  private ReactApplicationContext reactContext;

  protected abstract String getMainComponentName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
    reactContext = new ReactApplicationContext(getApplication());
    for (ReactPackage reactPackage : host.getPackages()) {
      nativeModules.addAll(reactPackage.createNativeModules(reactContext));
    }
    TextView rootView = new TextView(this);
    rootView.setText(getMainComponentName());
    setContentView(rootView);
  }

  /**
   * React Native's ReactActivity has neither this nor getReactContext.
   */
  public List<NativeModule> getNativeModules() {
    return nativeModules;
  }

  public ReactApplicationContext getReactContext() {
    return reactContext;
  }
}
