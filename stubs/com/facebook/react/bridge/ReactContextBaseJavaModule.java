// Stand-in for React Native's ReactContextBaseJavaModule (React Native's runtime cannot run on a JVM).
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {

  /**
   * The context is dropped; React Native's base class keeps it.
   */
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
  }
}
