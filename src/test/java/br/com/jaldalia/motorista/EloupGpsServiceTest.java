/*
 * Runs EloupGpsService under Robolectric against a local FleetApi, driving it as Android would:
 * the web app's start call through MainActivity, then the started-service intent handed to a
 * ServiceController. setUp pins the wall clock to the Wednesday 10:00 named below, and fixes go in
 * through the shadow LocationManager with their age applied to both clocks. Time moves only when
 * the main looper is idled, so interval ticks come from idleFor; uploads run on the service's own
 * thread, so tests poll with await. tearDown destroys the service if one was built and stops the
 * server.
 */
package br.com.jaldalia.motorista;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import example.frota.api.FleetApi;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/**
 * The service as Android runs it after the web app's start call, against the fleet API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EloupGpsServiceTest {
  static final String TOKEN = EloupGpsPluginTest.TOKEN;
  /**
   * Every day 1 to 7 with no window, so the schedule never holds points back in the tests that use
   * it.
   */
  static final String ALL_WEEK = "weekdays: [1, 2, 3, 4, 5, 6, 7]";
  /** Wednesday, 10:00 in São Paulo. */
  static final long WEDNESDAY_10H = Instant.parse("2026-12-16T13:00:00Z").toEpochMilli();

  private final Application app = RuntimeEnvironment.getApplication();
  private final EloupGpsStore store = new EloupGpsStore(app);
  private final LocationManager locations = app.getSystemService(LocationManager.class);
  /**
   * A new server per test, on its own port, so points and statuses never carry over.
   */
  private FleetApi api;
  private MainActivity activity;
  private ServiceController<EloupGpsService> service;

  @Before
  public void setUp() throws Exception {
    // Robolectric then moves this clock along with the looper.
    SystemClock.setCurrentTimeMillis(WEDNESDAY_10H);
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    api = new FleetApi(TOKEN);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After
  public void tearDown() {
    if (service != null) {
      service.destroy();
    }
    api.stop();
  }

  /** The web app's start call, then Android's part: the service gets the intent that it sent. */
  private JSObject start(String token, String schedule) throws Exception {
    JSObject status = activity.call("EloupGps", "start",
      "{token: '" + token + "', endpoint: '" + api.endpoint() + "', " + schedule + "}");
    // Each start consumes its own started-service intent; the service is built once, and later
    // starts deliver a new command to that same instance, so a test can change the schedule
    // mid-run.
    Intent intent = shadowOf(app).getNextStartedService();
    if (service == null) {
      service = Robolectric.buildService(EloupGpsService.class, intent).create();
    }
    service.startCommand(0, 1);
    // Runs the work that create and startCommand posted to the main thread.
    ShadowLooper.idleMainLooper();
    return status;
  }

  private void feed(long ageMs) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(-23.55);
    fix.setLongitude(-46.63);
    fix.setAccuracy(8f);
    fix.setSpeed(12.5f);
    fix.setBearing(90f);
    // The app's System.currentTimeMillis(), which Robolectric moves with the looper's clock.
    fix.setTime(ShadowSystem.currentTimeMillis() - ageMs);
    // The age is set on both clocks: 10_000 ms is 10_000_000_000 ns, so the fix looks 10 s old
    // either way.
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMs * 1_000_000L);
    shadowOf(locations).simulateLocation(fix);
    // Lets the location listener run before the caller checks the queue.
    ShadowLooper.idleMainLooper();
  }

  /** Sending runs on the service's own thread. */
  private static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 1000 polls of 10 ms, about 10 s, then a final assert so a timeout fails instead of
    // passing.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  private Notification notification() {
    return shadowOf(service.get().getSystemService(NotificationManager.class))
      .getNotification(EloupGpsService.NOTIFICATION_ID);
  }

  private String title() {
    return notification().extras.getString(Notification.EXTRA_TITLE);
  }

  @Test
  public void freshFixInTheWindowIsQueuedOncePerInterval() throws Exception {
    // With every upload answered 500 the queue is kept, so store.queued shows exactly what the
    // service queued; 77 comes back as battery_pct.
    api.failing = true;
    shadowOf(app.getSystemService(BatteryManager.class))
      .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77);
    start(TOKEN, "windowStart: '08:00', windowEnd: '18:00', weekdays: [3]");
    feed(10_000);

    assertEquals(1, store.queued());
    JSONObject point = store.readQueue().getJSONObject(0);
    // 10:00 in São Paulo is 13:00Z, and the fix is 10 s old, giving 12:59:50; recorded_at is the
    // fix's own time, not the time it was queued.
    assertTrue(point.getString("recorded_at").startsWith("2026-12-16T12:59:50."));
    assertEquals(-23.55, point.getDouble("lat"), 0);
    assertEquals(-46.63, point.getDouble("lng"), 0);
    assertEquals(8, point.getDouble("accuracy_m"), 0);
    assertEquals(12.5, point.getDouble("speed_ms"), 0);
    assertEquals(90, point.getDouble("heading"), 0);
    assertEquals(77, point.getInt("battery_pct"));

    // A fix within the minute is kept, not queued; the tick at the minute queues it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
    feed(0);
    assertEquals(1, store.queued());
    // 35 s plus 25 s completes the minute, and the tick queues the fix held since the 35 s mark.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
    assertEquals(2, store.queued());
  }

  @Test
  public void staleFixOrClosedWindowQueuesNothing() throws Exception {
    api.failing = true;
    start(TOKEN, "windowStart: '08:00', windowEnd: '18:00', weekdays: [3]");
    // A fix 121 s old is too stale to queue; the next starts reuse the same service: day 4 is
    // closed on Wednesday, a window opening at 10:01 is not open yet at 10:00, and one ending at
    // 10:00 is already closed.
    feed(121_000);
    start(TOKEN, "windowStart: '08:00', windowEnd: '18:00', weekdays: [4]");
    feed(0);
    start(TOKEN, "windowStart: '10:01', windowEnd: '18:00', weekdays: [3]");
    feed(0);
    start(TOKEN, "windowStart: '08:00', windowEnd: '10:00', weekdays: [3]");
    feed(0);
    assertEquals(0, store.queued());

    // The open schedule queues at once, so the zero above came from the schedule, not from a stuck
    // service.
    start(TOKEN, "windowStart: '08:00', windowEnd: '18:00', weekdays: [3]");
    feed(0);
    assertEquals(1, store.queued());
  }

  @Test
  public void nightWindowStaysOpenAfterMidnightForThePreviousDay() throws Exception {
    api.failing = true;
    // Thursday, 02:00 in São Paulo.
    SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-17T05:00:00Z").toEpochMilli());
    // At Thursday 02:00 a window listed only for Thursday is not open yet; listed for Wednesday,
    // the one that opened Wednesday 19:00 still runs past midnight.
    start(TOKEN, "windowStart: '19:00', windowEnd: '07:00', weekdays: [4]");
    feed(0);
    assertEquals(0, store.queued());

    start(TOKEN, "windowStart: '19:00', windowEnd: '07:00', weekdays: [3]");
    feed(0);
    assertEquals(1, store.queued());
  }

  @Test
  public void uploadSendsThePointsWithTheTokenAndAppliesTheReplyConfig() throws Exception {
    // The reply's config replaces the stored schedule, as the window and weekdays checked at the
    // end show.
    api.config = new JSONObject("{interval_minutes: 10, window_start: '06:00', window_end: '22:00', weekdays: [1, 2]}");
    start(TOKEN, ALL_WEEK);
    feed(0);
    await(() -> store.queued() == 0);

    assertEquals(0, store.queued());
    JSONObject point = api.points.get(0);
    // The uploaded point must not carry a "t" field.
    assertFalse(point.has("t"));
    assertEquals(-23.55, point.getDouble("lat"), 0);
    // The first upload reports GPS as on, and the store remembers it.
    assertEquals("on", store.lastGpsReported());
    assertEquals("06:00-22:00 1,2", store.windowStart() + "-" + store.windowEnd() + " " + store.weekdays());
  }

  @Test
  public void fullBatchKeepsDraining() throws Exception {
    // With the GPS state already reported, only the tick's own send starts.
    store.setLastGpsReported("on");
    // 201 points is more than one full batch, so the service has to keep sending without another
    // tick, since the looper is never idled here.
    for (int i = 0; i < 201; i++) {
      store.enqueue(new JSONObject().put("recorded_at", "2026-12-16T12:00:00.000Z").put("lat", i).put("lng", 0));
    }
    start(TOKEN, ALL_WEEK);
    await(() -> store.queued() == 0);
    assertEquals(201, api.points.size());
    // The last point arrives last, so order is kept across batches.
    assertEquals(200, api.points.get(200).getInt("lat"));
  }

  @Test
  public void serverErrorKeepsTheQueue() throws Exception {
    store.enqueue(new JSONObject().put("recorded_at", "2026-12-16T12:00:00.000Z").put("lat", 1).put("lng", 2));
    api.failing = true;
    start(TOKEN, ALL_WEEK);
    await(() -> api.answered.contains(500));

    api.failing = false;
    // The next tick retries the kept queue; exactly one point arrives, so the failed send added no
    // copy.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    await(() -> store.queued() == 0);
    assertEquals(1, api.points.size());
  }

  @Test
  public void rejectedTokenStopsSendingUntilANewOneIsSaved() throws Exception {
    // This token has the valid form but isn't the server's, so the first upload gets 401.
    start("ab".repeat(32), ALL_WEEK);
    await(() -> "Abra o app do motorista".equals(title()));
    feed(0);
    assertTrue(activity.call("EloupGps", "status", "{}").getBoolean("tokenRejected"));

    // A new token clears the rejection, and the answers are only 401 then 200: no send was tried
    // while the token stood rejected, though a fix came in.
    assertFalse(start(TOKEN, ALL_WEEK).getBoolean("tokenRejected"));
    await(() -> store.queued() == 0);
    assertEquals(1, api.points.size());
    assertEquals(Arrays.asList(401, 200), api.answered);
  }

  @Test
  public void notificationAndApiFollowTheGpsState() throws Exception {
    start(TOKEN, ALL_WEEK);
    await(() -> "on".equals(store.lastGpsReported()));

    // What Android does when the driver switches location off.
    shadowOf(locations).setLocationEnabled(false);
    // The service learns of the switch from the PROVIDERS_CHANGED broadcast, and both the
    // notification and the next upload follow it.
    app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
    ShadowLooper.idleMainLooper();
    assertEquals("Localização desligada", title());
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
      shadowOf(notification().contentIntent).getSavedIntent().getAction());
    await(() -> api.gpsStates.contains("off"));

    shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
    // No broadcast comes for a lost permission, so the change shows only after the minute tick.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
    assertEquals("Localização sem permissão", title());
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      shadowOf(notification().contentIntent).getSavedIntent().getAction());
  }
}
