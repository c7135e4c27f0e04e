/*
 * Capacitor bridge that the web app calls to start, stop and inspect background location sending.
 * start checks the token format and the endpoint URL, saves the token, endpoint and schedule
 * through EloupGpsStore, then launches EloupGpsService as a foreground service. stop clears the
 * enabled flag and can drop the token. The other methods request permissions or open system
 * settings screens. Every resolving call returns the same status snapshot, which is rebuilt each
 * time from permission checks and the store.
 */
package br.com.jaldalia.motorista;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;

@CapacitorPlugin(name = "EloupGps")
public class EloupGpsPlugin extends Plugin {
  private static final String ALLOWED_HOST = "api.frota.example";

  @PluginMethod
  public void start(PluginCall call) {
    String token = call.getString("token");
    String endpoint = call.getString("endpoint");
    Double expires = call.getDouble("expiresAt");

    // A null token is allowed and means reuse the one already stored. A supplied token must be
    // exactly 64 lowercase hex characters, so uppercase hex is rejected.
    if (token != null && !token.matches("[0-9a-f]{64}")) {
      call.reject("Token inválido.");
      return;
    }
    if (endpoint == null || !allowedEndpoint(endpoint)) {
      call.reject("Endereço de envio não permitido.");
      return;
    }

    EloupGpsStore store = new EloupGpsStore(getContext());
    if (token != null) {
      try {
        // A missing expiresAt is stored as 0; fractional values are truncated by longValue.
        store.saveToken(token, expires == null ? 0L : expires.longValue());
      } catch (Exception e) {
        call.reject("Não foi possível guardar o token no aparelho.");
        return;
      }
    }
    // Checked after saving so that a call without a token still succeeds when an earlier call
    // stored one.
    if (store.token() == null) {
      call.reject("Sem token válido.");
      return;
    }

    // Builds a comma list of days 1–7 and silently drops anything else. Non-numeric entries become
    // 0 through optInt and are dropped too. Example: [1, 9, "x", 3] gives "1,3".
    StringBuilder days = new StringBuilder();
    JSArray weekdays = call.getArray("weekdays");
    if (weekdays != null) {
      for (int i = 0; i < weekdays.length(); i++) {
        int day = weekdays.optInt(i, 0);
        if (day >= 1 && day <= 7) {
          if (days.length() > 0) {
            days.append(',');
          }
          days.append(day);
        }
      }
    }

    Integer minutes = call.getInt("intervalMinutes");
    // Endpoint, schedule and enabled flag are written before the permission check. A rejected call
    // therefore still leaves the endpoint and schedule stored, but clears the flag again, since no
    // service runs.
    store.saveEndpoint(endpoint);
    store.saveSchedule(
      minutes == null ? 1 : minutes.intValue(),
      call.getString("windowStart"),
      call.getString("windowEnd"),
      days.toString()
    );
    store.setEnabled(true);

    if (!hasForegroundPermission()) {
      store.setEnabled(false);
      call.reject("Sem permissão de localização.");
      return;
    }

    try {
      ContextCompat.startForegroundService(
        getContext(),
        new Intent(getContext(), EloupGpsService.class)
      );
    } catch (Exception e) {
      store.setEnabled(false);
      call.reject("O Android não deixou ligar o envio agora.");
      return;
    }

    call.resolve(status());
  }

  @PluginMethod
  public void stop(PluginCall call) {
    EloupGpsStore store = new EloupGpsStore(getContext());
    store.setEnabled(false);
    // The getBoolean default plus Boolean.TRUE.equals means only an explicit true clears the
    // token.
    if (Boolean.TRUE.equals(call.getBoolean("forget", false))) {
      store.clearToken();
    }
    getContext().stopService(new Intent(getContext(), EloupGpsService.class));
    call.resolve(status());
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(status());
  }

  @PluginMethod
  public void requestPermission(PluginCall call) {
    if (getActivity() != null) {
      String[] permissions;
      if (Build.VERSION.SDK_INT >= 33) {
        permissions = new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.POST_NOTIFICATIONS
        };
      } else {
        permissions = new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION
        };
      }
      // The request is asynchronous. The status resolved below reflects permissions before the
      // user answers, so callers must query status again afterwards.
      ActivityCompat.requestPermissions(getActivity(), permissions, 4811);
    }
    call.resolve(status());
  }

  @PluginMethod
  public void openLocationSettings(PluginCall call) {
    open(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    call.resolve();
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    open(new Intent(
      Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.fromParts("package", getContext().getPackageName(), null)
    ));
    call.resolve();
  }

  private void open(Intent intent) {
    try {
      // Required when the context starting the activity is not an Activity. Any failure, such as
      // no matching settings screen, is swallowed and the call still resolves.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
    } catch (Exception ignored) {
    }
  }

  /**
   * True if either fine or coarse location is granted. Either one is enough for the service to
   * run.
   */
  private boolean hasForegroundPermission() {
    Context context = getContext();
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
      || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED;
  }

  private JSObject status() {
    Context context = getContext();
    EloupGpsStore store = new EloupGpsStore(context);
    // "denied" without fine or coarse. Otherwise "always" below API 29, where there is no separate
    // background permission, or when background is granted. Anything else is "foreground".
    String permission = !hasForegroundPermission()
      ? "denied"
      : (Build.VERSION.SDK_INT < 29 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
          PackageManager.PERMISSION_GRANTED)
      ? "always"
      : "foreground";

    JSObject data = new JSObject();
    data.put(
      "gpsEnabled",
      EloupGpsService.locationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
    );
    data.put("permission", permission);
    data.put("running", store.isEnabled());
    data.put("hasToken", store.token() != null);
    data.put("tokenExpiresAt", store.tokenExpiresAt());
    data.put("tokenRejected", store.tokenRejected());
    data.put("queued", store.queued());
    return data;
  }

  /**
   * Requires an https scheme, the exact ALLOWED_HOST and the exact path. An unparsable string
   * makes URI throw and counts as not allowed.
   */
  private static boolean allowedEndpoint(String endpoint) {
    try {
      URI uri = new URI(endpoint);
      return "https".equals(uri.getScheme()) && ALLOWED_HOST.equals(uri.getHost()) &&
        "/api/motorista/gps".equals(uri.getPath());
    } catch (Exception e) {
      return false;
    }
  }
}
