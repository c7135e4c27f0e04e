/*
 * Drives EloupGpsPlugin the way the web app does, through MainActivity.call with the plugin name,
 * a method name and a JSON options string, then checks what the call resolves or rejects with and
 * what ended up in EloupGpsStore. Each test builds a fresh MainActivity from the package's launch
 * intent. No location permission is granted at first, so tests that need start to succeed grant
 * fine location before calling it. A reject reaches the test as an Exception carrying the plugin's
 * message, which rejection unwraps.
 */
package br.com.jaldalia.motorista;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The web app's calls, sent through the bridge by plugin and method name to the MainActivity that
 * Android launches.
 */
@RunWith(RobolectricTestRunner.class)
public class EloupGpsPluginTest {
  static final String TOKEN = "0123456789abcdef".repeat(4);
  /**
   * https, the fleet host and exactly this path: the one shape the endpoint test leaves accepted.
   */
  static final String ENDPOINT = "https://api.frota.example/api/motorista/gps";

  private final Application app = RuntimeEnvironment.getApplication();
  private final EloupGpsStore store = new EloupGpsStore(app);
  private Intent launcher;
  private MainActivity activity;

  @Before
  public void launch() {
    // Taking the launch intent rather than naming the class also checks that the manifest makes
    // MainActivity the launcher.
    launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup runs onCreate, which registers the plugin, so every call below finds EloupGps.
    activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
  }

  private JSObject call(String method, String options) throws Exception {
    return activity.call("EloupGps", method, options);
  }

  /**
   * The options text is spliced in before the closing brace, so it must be empty or start with a
   * comma, e.g. ", weekdays: [5]".
   */
  private JSObject start(String options) throws Exception {
    return call("start", "{token: '" + TOKEN + "', endpoint: '" + ENDPOINT + "'" + options + "}");
  }

  private String rejection(String method, String options) {
    // Fails the test if the call resolves instead of rejecting.
    return assertThrows(Exception.class, () -> call(method, options)).getMessage();
  }

  @Test
  public void androidLaunchesMainActivityWithThePluginRegistered() throws Exception {
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    assertEquals(34, app.getApplicationInfo().targetSdkVersion);
    assertTrue(app.getApplicationInfo().icon != 0);
    assertEquals("denied", call("status", "{}").getString("permission"));
  }

  @Test
  public void startStoresTokenAndScheduleAndStartsTheService() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    // The fraction in expiresAt is dropped, not rounded: 1767225600000.9 is stored as
    // 1767225600000.
    JSObject status = start(", expiresAt: 1767225600000.9, intervalMinutes: 5,"
      + " windowStart: '08:00', windowEnd: '18:00', weekdays: [1, 2]");

    assertTrue(status.getBoolean("running"));
    assertTrue(status.getBoolean("hasToken"));
    assertEquals(1767225600000L, status.getLong("tokenExpiresAt"));
    assertEquals(TOKEN, store.token());
    assertEquals(ENDPOINT, store.endpoint());
    assertEquals(5, store.intervalMinutes());
    // Weekdays are kept as a comma-joined string, so [1, 2] becomes "1,2".
    assertEquals("08:00-18:00 1,2", store.windowStart() + "-" + store.windowEnd() + " " + store.weekdays());
    assertEquals(EloupGpsService.class.getName(),
      shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void stopStopsTheServiceAndDropsTheTokenOnlyWhenAskedTo() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    start("");
    // forget is the string 'yes', not a JSON boolean; the stub's getBoolean falls back to the
    // default for non-Boolean values, and the token is expected to survive.
    JSObject status = call("stop", "{forget: 'yes'}");
    assertFalse(status.getBoolean("running"));
    assertTrue(status.getBoolean("hasToken"));
    assertEquals(EloupGpsService.class.getName(),
      shadowOf(app).getNextStoppedService().getComponent().getClassName());

    // Only a real true drops the token.
    assertFalse(call("stop", "{forget: true}").getBoolean("hasToken"));
  }

  @Test
  public void statusReportsTheStore() throws Exception {
    // The store is filled directly, with no start call, so the status must come from reading the
    // store; comparing the whole string also pins the key order.
    store.saveToken(TOKEN, 42L);
    store.setTokenRejected(true);
    store.enqueue(new JSONObject().put("lat", 1));
    JSObject status = call("status", "{}");
    assertEquals("{\"gpsEnabled\":true,\"permission\":\"denied\",\"running\":false,\"hasToken\":true,"
      + "\"tokenExpiresAt\":42,\"tokenRejected\":true,\"queued\":1}", status.toString());
  }

  @Test
  public void requestPermissionAsksForLocationAndNotifications() throws Exception {
    JSObject status = call("requestPermission", "{}");
    // Background location is not in the request, only fine, coarse and notifications, in that
    // order.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS},
      request.requestedPermissions);
    // The request is only recorded, never answered, so the permission is still denied.
    assertEquals("denied", status.getString("permission"));
  }

  @Test
  public void settingsCallsOpenTheSystemScreens() throws Exception {
    call("openLocationSettings", "{}");
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

    call("openAppSettings", "{}");
    Intent details = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    // The data URI names this app's own package so the details screen opens for it.
    assertEquals("package:br.com.jaldalia.motorista", details.getDataString());
  }

  @Test
  public void tokenMustBe64LowercaseHex() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    // 63 characters (first one cut) and uppercase hex are both refused, and nothing is saved.
    assertEquals("Token inválido.", rejection("start", "{token: '" + TOKEN.substring(1) + "'}"));
    assertEquals("Token inválido.", rejection("start", "{token: '" + TOKEN.toUpperCase() + "'}"));
    assertNull(store.token());
  }

  @Test
  public void startWithoutTokenReusesTheStoredOne() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    // With no token in the options and none stored, start has nothing to use; after one successful
    // start the stored token fills in.
    assertEquals("Sem token válido.", rejection("start", "{endpoint: '" + ENDPOINT + "'}"));
    start("");
    assertTrue(call("start", "{endpoint: '" + ENDPOINT + "'}").getBoolean("hasToken"));
    assertEquals(TOKEN, store.token());
  }

  @Test
  public void endpointMustBeTheFleetApiOverHttps() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    for (String endpoint : new String[] {
      null,
      "http://api.frota.example/api/motorista/gps",
      "https://api.frota.example.evil.com/api/motorista/gps",
      "https://api.frota.example/api/motorista/gps/x",
      "https://api.frota.example/api/motorista/gps with space"
    }) {
      // A null endpoint becomes the JSON literal null in the options, which getString turns into
      // null.
      String options = "{token: '" + TOKEN + "', endpoint: " + (endpoint == null ? null : "'" + endpoint + "'") + "}";
      // The endpoint is passed as the assertion message so a failure names the case; token still
      // unset afterwards shows the check runs before anything is stored.
      assertEquals(endpoint, "Endereço de envio não permitido.", rejection("start", options));
    }
    assertNull(store.token());
  }

  @Test
  public void weekdaysKeepOnlyDaysOneToSeven() throws Exception {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    // 9 is out of range and 'x' isn't a number, so both are dropped while the valid days keep
    // their order.
    start(", weekdays: [1, 9, 'x', 3]");
    assertEquals("1,3", store.weekdays());
  }

  @Test
  public void startWithoutPermissionKeepsTheScheduleButNoService() {
    // The permission check comes after the schedule is saved: interval and weekdays persist, but
    // the service is neither enabled nor started.
    assertEquals("Sem permissão de localização.", rejection("start",
      "{token: '" + TOKEN + "', endpoint: '" + ENDPOINT + "', intervalMinutes: 3, weekdays: [5]}"));
    assertEquals(3, store.intervalMinutes());
    assertEquals("5", store.weekdays());
    assertFalse(store.isEnabled());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void permissionIsDeniedForegroundOrAlways() throws Exception {
    assertEquals("denied", call("status", "{}").getString("permission"));
    // Coarse location alone counts as foreground; background location on top raises it to always.
    shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
    assertEquals("foreground", call("status", "{}").getString("permission"));
    shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION);
    assertEquals("always", call("status", "{}").getString("permission"));
  }
}
