// Stand-in for React Native's ReactMethod (React Native's runtime cannot run on a JVM): marks a method JavaScript may call.
package com.facebook.react.bridge;

/**
 * No runtime retention, unlike React Native's, so reflection cannot see it.
 */
public @interface ReactMethod {
}
