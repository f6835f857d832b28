/*
 * Shows or hides the Android soft keyboard for the Cordova web view: execute first finds the view
 * to target, then handles the "show" and "close" actions and reports success.
 */
package com.calmenix.keyboard;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class Keyboard extends CordovaPlugin {
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    InputMethodManager mgr =
        (InputMethodManager) cordova
            .getActivity()
            .getSystemService(Activity.INPUT_METHOD_SERVICE);
    // Use the web view's getView() when available, else the web view itself
    View v;
    try {
      // Any exception here, whether the method is absent or its result is not a View, falls back
      // to the cast below.
      Method getView = webView.getClass().getMethod("getView");
      v = (View) getView.invoke(webView);
    } catch (Exception e) {
      v = (View) webView;
    }
    if ("show".equals(action)) {
      mgr.showSoftInput(v, 0);
      callbackContext.success();
      return true;
    } else if ("close".equals(action)) {
      mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
      callbackContext.success();
      return true;
    } else {
      // Returning false tells Cordova the action is unknown, so no callback is sent from here.
      return false;
    }
  }
}
