/*
 * Starts the activity under Robolectric and checks that Cordova's plugin manager holds both
 * plugins under their config.xml names, each as its expected class.
 */
package com.calmenix.pos;

import static org.junit.Assert.assertTrue;

import com.calmenix.keyboard.Keyboard;
import com.calmenix.print.PrintPlugin;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Launches the app; its README names this test as the start command. */
  @Test
  public void startsWithBothPluginsFromConfigXml() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
    PluginManager plugins = appView.getPluginManager();
    // A name missing from config.xml gives null from getPlugin, which fails the instanceof check.
    assertTrue(plugins.getPlugin("Keyboard") instanceof Keyboard);
    assertTrue(plugins.getPlugin("Print") instanceof PrintPlugin);
  }
}
