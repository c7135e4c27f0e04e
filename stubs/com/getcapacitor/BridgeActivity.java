/*
 * Stand-in for Capacitor's Android runtime (not served here): the activity that hosts the web app.
 * Its bridge part keeps the registered plugins, created with this activity as their context, and
 * hands the web app's calls to the @PluginMethod of that name.
 */
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class BridgeActivity extends Activity {
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> type) {
    try {
      Plugin plugin = type.getDeclaredConstructor().newInstance();
      plugin.activity = this;
      plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Calls plugin.method(options), as the web app's EloupGps.start({...}) does, and gives back what
   * it resolved; a reject comes back as an exception with its message, as a rejected promise.
   */
  public JSObject call(String pluginName, String methodName, String options) throws Exception {
    Plugin plugin = plugins.get(pluginName);
    if (plugin != null) {
      for (Method method : plugin.getClass().getMethods()) {
        if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
          PluginCall call = new PluginCall(new JSObject(options));
          method.invoke(plugin, call);
          if (call.rejected != null) {
            throw new Exception(call.rejected);
          }
          return call.resolved;
        }
      }
    }
    throw new Exception(pluginName + "." + methodName + " is not implemented");
  }
}
