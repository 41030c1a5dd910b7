// Stand-in for React Native's Promise (React Native's runtime cannot run on a JVM).
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  /**
   * Only this reject; React Native's Promise has several more.
   */
  void reject(Throwable throwable);
}
