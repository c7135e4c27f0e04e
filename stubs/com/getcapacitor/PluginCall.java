/*
 * Stand-in for Capacitor's Android runtime (not served here): one call from the web app, with its
 * options, and what the plugin resolved or the message that it rejected with.
 */
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {
  private final JSObject data;
  JSObject resolved;
  String rejected;

  PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : null;
  }

  public Integer getInt(String name) {
    Object value = data.opt(name);
    return value instanceof Number ? ((Number) value).intValue() : null;
  }

  public Double getDouble(String name) {
    Object value = data.opt(name);
    return value instanceof Number ? ((Number) value).doubleValue() : null;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public JSArray getArray(String name) {
    Object value = data.opt(name);
    try {
      return value instanceof JSONArray ? new JSArray(value.toString()) : null;
    } catch (Exception e) {
      return null;
    }
  }

  public void resolve(JSObject result) {
    resolved = result;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void reject(String message) {
    rejected = message;
  }
}
