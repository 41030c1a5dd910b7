// Stand-in for React Native's WritableMap (React Native's runtime cannot run on a JVM): a map sent to JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap-backed class, unlike React Native's interface.
 */
public class WritableMap {

  private final Map<String, Object> values = new HashMap<>();

  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
