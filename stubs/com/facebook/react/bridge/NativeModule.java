// Stand-in for React Native's NativeModule (React Native's runtime cannot run on a JVM).
package com.facebook.react.bridge;

public interface NativeModule {
  /**
   * Only getName; React Native's interface declares more.
   */
  String getName();
}
