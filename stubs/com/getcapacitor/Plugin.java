/*
 * Stand-in for Capacitor's Android runtime (not served here): the base of a plugin. BridgeActivity
 * sets the activity that it runs in.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
  Activity activity;

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }
}
