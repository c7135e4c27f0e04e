/*
 * The start: Android (here Robolectric) launches MainActivity, and this plays the web app's part,
 * calling EloupGps through the bridge, then Android's part in starting the service. It prints the
 * statuses, the notification and what the fleet API stand-in received. Not a test: run it with
 *   mvn -B -q test -Dtest=StartExample
 */
package br.com.jaldalia.motorista;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import example.frota.api.FleetApi;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void run() throws Exception {
    String token = "0123456789abcdef".repeat(4);
    Application app = RuntimeEnvironment.getApplication();
    FleetApi api = new FleetApi(token);
    // The app's clock starts in 1970 under Robolectric: set it to now.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    System.out.println("status: " + activity.call("EloupGps", "status", "{}"));
    System.out.println("requestPermission: " + activity.call("EloupGps", "requestPermission", "{}"));
    // The driver allows it.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    System.out.println("start: " + activity.call("EloupGps", "start", "{token: '" + token + "', endpoint: '"
      + api.endpoint() + "', intervalMinutes: 1, weekdays: [1, 2, 3, 4, 5, 6, 7]}"));
    System.out.println("status: " + activity.call("EloupGps", "status", "{}"));

    // Android's part: the service gets the intent that start sent.
    ServiceController<EloupGpsService> service =
      Robolectric.buildService(EloupGpsService.class, shadowOf(app).getNextStartedService()).create();
    service.startCommand(0, 1);
    ShadowLooper.idleMainLooper();
    LocationManager locations = app.getSystemService(LocationManager.class);
    for (int i = 0; i < 3; i++) {
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(-23.5505 - i * 0.001);
      fix.setLongitude(-46.6333);
      fix.setAccuracy(10f);
      fix.setTime(ShadowSystem.currentTimeMillis());
      fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      shadowOf(locations).simulateLocation(fix);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
      Thread.sleep(500);
    }
    Notification notification = shadowOf(service.get().getSystemService(NotificationManager.class))
      .getNotification(EloupGpsService.NOTIFICATION_ID);
    System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE));
    System.out.println("status: " + activity.call("EloupGps", "status", "{}"));
    System.out.println("stop: " + activity.call("EloupGps", "stop", "{forget: true}"));
    service.destroy();
    System.out.println("the API received points " + api.points + " and GPS states " + api.gpsStates);
    api.stop();
  }
}
