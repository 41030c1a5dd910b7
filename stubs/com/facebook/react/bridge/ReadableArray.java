// Stand-in for React Native's ReadableArray (React Native's runtime cannot run on a JVM): an array from JavaScript.
package com.facebook.react.bridge;

/**
 * A class over Java values, unlike React Native's interface.
 */
public class ReadableArray {

  private final Object[] values;

  public ReadableArray(Object... values) {
    this.values = values;
  }

  public int size() {
    return values.length;
  }

  public String getString(int index) {
    return (String) values[index];
  }
}
