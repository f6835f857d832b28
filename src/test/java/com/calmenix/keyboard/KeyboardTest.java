/*
 * Launches the real activity under Robolectric and takes the Keyboard plugin Cordova registered.
 * It checks that "show" and "close" each answer OK and move the shadow soft-input state, and that
 * an unknown action is refused.
 */
package com.calmenix.keyboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.InputMethodManager;

import com.calmenix.pos.MainActivity;
import com.calmenix.pos.Page;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
  @Test
  public void showsAndClosesTheSoftKeyboard() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // appView is a protected CordovaActivity field, so reflection reads it to reach the plugin
    // manager.
    CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
    Keyboard keyboard = (Keyboard) appView.getPluginManager().getPlugin("Keyboard");
    InputMethodManager inputMethods = activity.getSystemService(InputMethodManager.class);

    Page page = new Page();
    assertTrue(keyboard.execute("show", new JSONArray(), page));
    page.assertAnswer(PluginResult.Status.OK, "\"OK\"");
    assertTrue(shadowOf(inputMethods).isSoftInputVisible());

    page = new Page();
    assertTrue(keyboard.execute("close", new JSONArray(), page));
    page.assertAnswer(PluginResult.Status.OK, "\"OK\"");
    assertFalse(shadowOf(inputMethods).isSoftInputVisible());

    // execute returns false for an action it does not handle, here "toggle".
    assertFalse(keyboard.execute("toggle", new JSONArray(), new Page()));
  }
}
