// Stand-in for React Native's ReactNativeHost (React Native's runtime cannot run on a JVM): it only lists the packages.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {

  /**
   * Drops the application; React Native's host keeps it.
   */
  protected ReactNativeHost(Application application) {
  }

  protected abstract List<ReactPackage> getPackages();
}
