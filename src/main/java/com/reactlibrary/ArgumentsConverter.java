/*
 * Copies a React Native ReadableArray of strings into a Java list, index by index; an empty array
 * gives an empty list.
 */
package com.reactlibrary;

import com.facebook.react.bridge.ReadableArray;

import java.util.ArrayList;
import java.util.List;

public class ArgumentsConverter {

  public static List<String> toStringList(ReadableArray array) {
    List<String> list = new ArrayList<>();
    for (int i = 0; i < array.size(); i++) {
      list.add(array.getString(i));
    }
    return list;
  }
}
