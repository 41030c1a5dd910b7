// Stand-in for React Native's RCTNativeAppEventEmitter (React Native's runtime cannot run on a JVM).
package com.facebook.react.modules.core;

public interface RCTNativeAppEventEmitter {
  void emit(String eventName, Object data);
}
