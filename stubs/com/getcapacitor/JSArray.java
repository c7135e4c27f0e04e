/*
 * Stand-in for Capacitor's Android runtime (not served here): a JSON array from the web app.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
  public JSArray(String json) throws JSONException {
    super(json);
  }
}
