// Stand-in for React Native's ReactApplicationContext (React Native's runtime cannot run on a JVM): its JavaScript
// event emitter logs each event it would send to JavaScript and keeps it in sentEvents ("<name> <data>").
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.util.ArrayList;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {

  public final List<String> sentEvents = new ArrayList<>();

  private final RCTNativeAppEventEmitter emitter = (eventName, data) -> {
    Log.i("ReactNativeJS", "event to JavaScript: " + eventName + " " + data);
    sentEvents.add(eventName + " " + data);
  };

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    // Only RCTNativeAppEventEmitter casts; React Native proxies any module.
    return jsInterface.cast(emitter);
  }
}
