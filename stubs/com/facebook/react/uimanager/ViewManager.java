// Stand-in for React Native's ViewManager (React Native's runtime cannot run on a JVM); no view is managed here.
package com.facebook.react.uimanager;

/**
 * Empty and not generic, unlike React Native's ViewManager.
 */
public abstract class ViewManager {
}
