/*
 * Builds MainActivity through Robolectric's whole start-up, then reads back three things: the
 * application class, the text of the first content child, and each registered native module as
 * "name (class)". It prints these for the run's log and then checks them, so a wrong application
 * class, component name or module list fails this one test.
 */
package com.elratra;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The start: the launcher MainActivity under the manifest's application, printing its screen and native modules.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsTheElratraScreenWithTheLoveModule() {
    // setup() drives create, start and resume, so onCreate has already built the native modules
    // and the root view before they are read here.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The ReactActivity used in these tests sets one TextView holding the component name as its
    // content view, so child 0 is that view and the cast holds.
    TextView screen = (TextView) content.getChildAt(0);
    List<String> modules = new ArrayList<>();
    for (NativeModule module : activity.getNativeModules()) {
      modules.add(module.getName() + " (" + module.getClass().getName() + ")");
    }
    System.out.println("Application: " + activity.getApplication().getClass().getName());
    System.out.println("Screen of MainActivity: React Native root view for component '" + screen.getText() + "'");
    System.out.println("Native modules registered: " + modules);

    assertEquals(MainApplication.class, activity.getApplication().getClass());
    assertEquals("elratra", screen.getText().toString());
    // The list must match exactly, so an extra module, a renamed one or a different class fails
    // the test.
    assertEquals(Arrays.asList("Love (com.reactlibrary.LoveModule)"), modules);
  }
}
