// Stand-in for React Native's Arguments (React Native's runtime cannot run on a JVM).
package com.facebook.react.bridge;

public class Arguments {

  public static WritableMap createMap() {
    // A HashMap-backed map; React Native's returns a native one.
    return new WritableMap();
  }
}
