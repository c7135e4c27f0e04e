/*
 * Foreground service that samples the device location on a schedule and uploads it. Provider
 * callbacks keep the newest fix in latest. A repeating main-thread tick, plus each new fix, turns
 * that fix into a queued point when the interval has elapsed and the São Paulo weekday/time window
 * is open. flush hands send to a single-thread executor, which POSTs up to 200 queued points with
 * the GPS state and a bearer token. On HTTP 200 it drops the sent points and may apply a new
 * schedule from the reply. Location and notification state live on the main looper, while sending
 * happens on the network thread. The notification is rebuilt whenever the GPS, permission or token
 * state changes.
 */
package br.com.jaldalia.motorista;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class EloupGpsService extends Service {
  static final String CHANNEL_ID = "eloup-gps";
  static final int NOTIFICATION_ID = 4810;

  /**
   * A fix older than 120 seconds counts as stale and is never queued.
   */
  private static final long FRESH_MS = 120_000L;
  private static final TimeZone SAO_PAULO = TimeZone.getTimeZone("America/Sao_Paulo");

  /**
   * Tick, listener callbacks and the receiver all run on the main looper, so latest, lastCaptured
   * and the listening flags are touched from that one thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread means sends never overlap, so two uploads cannot drop the same queued points.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private EloupGpsStore store;
  private LocationManager locations;
  private Location latest;
  private long lastCaptured;
  private boolean listening;
  private boolean receiverOn;
  /**
   * Starts as "on" so the first checkGps only redraws the notification if the real state differs.
   */
  private String gpsState = "on";

  private final LocationListener listener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      // Keeps the newest fix by its own timestamp. A late-arriving older fix from the other
      // provider does not replace a newer one.
      if (latest == null || location.getTime() >= latest.getTime()) {
        latest = location;
      }
      captureIfDue(false);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
      checkGps();
    }

    @Override
    public void onProviderDisabled(String provider) {
      checkGps();
    }
  };

  private final BroadcastReceiver providersChanged = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      checkGps();
    }
  };

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      checkGps();
      captureIfDue(true);
      flush();
      // Reschedules itself at the current interval, read fresh each time so server config changes
      // take effect. The floor keeps a 0 or negative interval at one minute; 5 minutes gives
      // 300000 ms.
      handler.postDelayed(this, Math.max(60_000L, store.intervalMinutes() * 60_000L));
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    store = new EloupGpsStore(this);
    locations = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    createChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_NOT_STICKY stops the system from recreating the service in any of these states.
    if (!store.isEnabled() || store.token() == null || !hasForegroundPermission()) {
      // No service runs then, so the status must not report one.
      store.setEnabled(false);
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      Notification notification = buildNotification(gpsState);
      if (Build.VERSION.SDK_INT >= 29) {
        // API 29 and above needs the location foreground type to receive locations in the
        // background.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(NOTIFICATION_ID, notification);
      }
    } catch (Exception e) {
      store.setEnabled(false);
      stopSelf();
      return START_NOT_STICKY;
    }

    startListening();
    // Repeated start commands remove the pending tick first, so only one tick chain exists.
    handler.removeCallbacks(tick);
    handler.post(tick);
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacks(tick);
    stopListening();
    // shutdown lets an already queued send finish but accepts no new tasks.
    network.shutdown();
    super.onDestroy();
  }

  private boolean hasForegroundPermission() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
      || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Static so the plugin can report the same value. API 28 and above has a single switch; older
   * versions count the device as enabled if either the GPS or network provider is on. Errors read
   * as disabled.
   */
  static boolean locationEnabled(LocationManager manager) {
    if (manager == null) {
      return false;
    }
    try {
      if (Build.VERSION.SDK_INT >= 28) {
        return manager.isLocationEnabled();
      }
      return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    } catch (Exception e) {
      return false;
    }
  }

  private void startListening() {
    if (listening) {
      return;
    }
    try {
      // Requests updates at half the send interval, never below 30 seconds, so a fresh fix is
      // usually ready at each capture. An interval of 1 gives 30000 ms; 10 gives 300000 ms.
      long updateInterval = Math.max(30_000L, store.intervalMinutes() * 60_000L / 2L);
      List<String> providers = locations.getAllProviders();
      if (providers.contains(LocationManager.GPS_PROVIDER)) {
        locations.requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          updateInterval,
          0f,
          listener,
          Looper.getMainLooper()
        );
      }
      if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
        locations.requestLocationUpdates(
          LocationManager.NETWORK_PROVIDER,
          updateInterval,
          0f,
          listener,
          Looper.getMainLooper()
        );
      }
      listening = true;
    } catch (SecurityException ignored) {
      // Left false so a later call, for example after a config change, tries again.
      listening = false;
    }

    if (!receiverOn) {
      IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
      try {
        if (Build.VERSION.SDK_INT >= 33) {
          // API 33 and above takes an explicit export flag when registering.
          registerReceiver(providersChanged, filter, Context.RECEIVER_EXPORTED);
        } else {
          registerReceiver(providersChanged, filter);
        }
        receiverOn = true;
      } catch (Exception ignored) {
      }
    }
  }

  private void stopListening() {
    try {
      locations.removeUpdates(listener);
    } catch (Exception ignored) {
    }
    if (receiverOn) {
      try {
        unregisterReceiver(providersChanged);
      } catch (Exception ignored) {
      }
    }
    // Both flags are reset even if unregistering threw, so startListening will register again.
    receiverOn = false;
    listening = false;
  }

  private void checkGps() {
    String next = !hasForegroundPermission() ? "denied" : locationEnabled(locations) ? "on" : "off";
    if (!next.equals(gpsState)) {
      gpsState = next;
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        manager.notify(NOTIFICATION_ID, buildNotification(next));
      }
    }
    // lastGpsReported only changes after a successful upload. Until then every check keeps
    // triggering a send.
    if (!next.equals(store.lastGpsReported())) {
      // Mudou o estado do GPS: manda agora, sem esperar o próximo envio da rota.
      flush();
    }
  }

  private void captureIfDue(boolean fromTick) {
    long now = System.currentTimeMillis();
    long interval = store.intervalMinutes() * 60_000L;
    // Allows capture 15 seconds early so tick jitter does not skip a cycle. With 5 minutes, a
    // point is accepted 285 s after the last one. lastCaptured of 0 means no capture yet.
    if (lastCaptured > 0 && now - lastCaptured < interval - 15_000L) return;
    if (!windowOpen(now)) return;

    Location fix = latest;
    // Falls back to the newest last-known fix from any enabled provider. Both sources must be
    // within FRESH_MS, or nothing is queued this time.
    if (fix == null || now - fix.getTime() > FRESH_MS) {
      fix = lastKnown();
      if (fix == null || now - fix.getTime() > FRESH_MS) return;
    }
    // Set before building the point, so a JSON failure below still counts as this interval's
    // capture.
    lastCaptured = now;

    try {
      JSONObject point = new JSONObject();
      // "t" stays only in the local queue; send does not forward it.
      point.put("t", fix.getTime());
      point.put("recorded_at", iso(fix.getTime()));
      point.put("lat", fix.getLatitude());
      point.put("lng", fix.getLongitude());
      if (fix.hasAccuracy()) point.put("accuracy_m", fix.getAccuracy());
      if (fix.hasSpeed()) point.put("speed_ms", fix.getSpeed());
      if (fix.hasBearing()) point.put("heading", fix.getBearing());
      int battery = batteryPercent();
      // A failed battery read returns -1 and the field is left out.
      if (battery >= 0) point.put("battery_pct", battery);
      store.enqueue(point);
    } catch (Exception ignored) {
    }
    // Captures from the listener upload right away. The tick calls flush itself after capturing.
    if (!fromTick) flush();
  }

  private Location lastKnown() {
    Location best = null;
    try {
      for (String provider : locations.getProviders(true)) {
        Location loc = locations.getLastKnownLocation(provider);
        if (loc != null && (best == null || loc.getTime() > best.getTime())) {
          best = loc;
        }
      }
    } catch (SecurityException ignored) {
    }
    return best;
  }

  private int batteryPercent() {
    try {
      BatteryManager manager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
      if (manager == null) {
        return -1;
      }
      return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    } catch (Exception e) {
      return -1;
    }
  }

  private boolean windowOpen(long now) {
    Calendar clock = Calendar.getInstance(SAO_PAULO);
    clock.setTimeInMillis(now);
    // Converts to Monday=1 … Sunday=7 to match the stored day list. Calendar's SUNDAY=1 becomes 7,
    // and MONDAY=2 becomes 1.
    int weekday = clock.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : clock.get(Calendar.DAY_OF_WEEK) - 1;
    int minute = clock.get(Calendar.HOUR_OF_DAY) * 60 + clock.get(Calendar.MINUTE);
    // Padding with commas makes the contains checks whole-number matches, so ",1,3," contains
    // ",3," but the list "11" does not contain ",1,".
    String days = "," + store.weekdays() + ",";
    Integer start = hhmm(store.windowStart());
    Integer end = hhmm(store.windowEnd());

    // Without two valid HH:MM times, every minute of a listed day is open.
    if (start == null || end == null) {
      return days.contains("," + weekday + ",");
    }
    // Start is inclusive and end is exclusive: 08:00–18:00 is minutes 480 to 1079.
    if (start < end) {
      return days.contains("," + weekday + ",") && minute >= start && minute < end;
    }

    // Janela que cruza a meia-noite. Ex.: 19:00–07:00 numa rota da noite.
    int previous = weekday == 1 ? 7 : weekday - 1;
    // Hours after midnight belong to the previous day's shift. With 19:00–07:00 and only Monday
    // listed, Tuesday 02:00 (minute 120) is open and Tuesday 20:00 is not. Equal start and end
    // also land here.
    return days.contains("," + weekday + ",") && minute >= start ||
      days.contains("," + previous + ",") && minute < end;
  }

  private static Integer hhmm(String value) {
    if (value == null || !value.matches("\\d{2}:\\d{2}")) {
      return null;
    }
    // "07:30" becomes 7*60+30 = 450 minutes since midnight.
    return Integer.parseInt(value.substring(0, 2)) * 60 + Integer.parseInt(value.substring(3, 5));
  }

  private static String iso(long t) {
    // A new formatter per call, since SimpleDateFormat is not thread-safe. Output is UTC with a
    // literal Z and milliseconds.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(t));
  }

  private void flush() {
    // Any error, including network failure, is swallowed. The queue is untouched unless the server
    // answered 200, so the points are retried on the next flush.
    network.execute(() -> {
      try {
        send();
      } catch (Exception ignored) {
      }
    });
  }

  private void send() throws Exception {
    String endpoint = store.endpoint();
    String token = store.token();
    // Once the server has rejected the token, nothing more is sent until that flag is cleared in
    // the store.
    if (endpoint == null || token == null || store.tokenRejected()) {
      return;
    }

    JSONArray queued = store.readQueue();
    JSONArray points = new JSONArray();
    // Sends the oldest points first, at most 200 per request. Only the server fields are copied.
    int count = Math.min(queued.length(), 200);
    for (int i = 0; i < count; i++) {
      JSONObject raw = queued.getJSONObject(i);
      JSONObject point = new JSONObject();
      point.put("recorded_at", raw.getString("recorded_at"));
      point.put("lat", raw.getDouble("lat"));
      point.put("lng", raw.getDouble("lng"));
      if (raw.has("accuracy_m")) point.put("accuracy_m", raw.getDouble("accuracy_m"));
      if (raw.has("speed_ms")) point.put("speed_ms", raw.getDouble("speed_ms"));
      if (raw.has("heading")) point.put("heading", raw.getDouble("heading"));
      if (raw.has("battery_pct")) point.put("battery_pct", raw.getInt("battery_pct"));
      points.put(point);
    }

    String gps = gpsState;
    // Sem ponto e com o GPS já reportado e recente: não há nada a dizer.
    if (count == 0 && gps.equals(store.lastGpsReported()) &&
        System.currentTimeMillis() - store.lastSentAt() < 600_000L) {
      return;
    }
    JSONObject body = new JSONObject();
    body.put("points", points);
    body.put("gps", gps);

    HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(20_000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Authorization", "Bearer " + token);
    try {
      try (OutputStream stream = connection.getOutputStream()) {
        stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }

      int status = connection.getResponseCode();
      if (status == 200) {
        // Drops only the points just sent. Points queued during the request remain for the next
        // send.
        store.dropFirst(count);
        store.setLastGpsReported(gps);
        store.setLastSentAt(System.currentTimeMillis());
        try (InputStream stream = connection.getInputStream()) {
          JSONObject answer = new JSONObject(new String(readAll(stream), StandardCharsets.UTF_8));
          JSONObject config = answer.optJSONObject("config");
          if (config != null) {
            applyConfig(config);
          }
        } catch (Exception ignored) {
        }
        // A full batch suggests more are waiting, so the queue keeps draining in further requests on
        // the same thread.
        if (count == 200) {
          flush();
        }
      } else if (status == 401) {
        // Blocks further sends through the check at the top, and switches the notification to ask
        // the driver to open the app.
        store.setTokenRejected(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
          manager.notify(NOTIFICATION_ID, buildNotification("token"));
        }
      }
      // Outros códigos: mantém a fila e tenta no próximo ciclo.
    } finally {
      // Also on an I/O error, so a failed attempt does not keep its connection.
      connection.disconnect();
    }
  }

  private void applyConfig(JSONObject config) {
    // Unlike the plugin, days are not range-checked. A missing array saves an empty day list.
    JSONArray weekdays = config.optJSONArray("weekdays");
    StringBuilder days = new StringBuilder();
    if (weekdays != null) {
      for (int i = 0; i < weekdays.length(); i++) {
        if (days.length() > 0) {
          days.append(',');
        }
        days.append(weekdays.optInt(i));
      }
    }
    int oldInterval = store.intervalMinutes();
    // Keeps the current interval when the reply has none.
    int newInterval = config.optInt("interval_minutes", oldInterval);
    store.saveSchedule(
      newInterval,
      config.isNull("window_start") ? null : config.optString("window_start", null),
      config.isNull("window_end") ? null : config.optString("window_end", null),
      days.toString()
    );
    if (newInterval != oldInterval) {
      // Runs on the network thread, so restarting the listener is posted to the main looper to use
      // the new update rate. The tick picks up the new interval at its next reschedule.
      handler.post(() -> {
        stopListening();
        startListening();
      });
    }
  }

  private static byte[] readAll(InputStream stream) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] data = new byte[4096];
    int read;
    // read returns -1 at end of stream, which ends the loop.
    while ((read = stream.read(data)) > 0) {
      out.write(data, 0, read);
    }
    return out.toByteArray();
  }

  private void createChannel() {
    // Channels exist only from API 26; older versions post without one.
    if (Build.VERSION.SDK_INT < 26) {
      return;
    }
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Localização do motorista",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Envio da localização para a base, mesmo com o app fechado.");
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      manager.createNotificationChannel(channel);
    }
  }

  private Notification buildNotification(String state) {
    // FLAG_IMMUTABLE is required from API 31. The fixed request code 0 with UPDATE_CURRENT means
    // each rebuild replaces the one pending intent.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    Intent intent;
    String title;
    String text;
    // The state decides where a tap leads: location settings when off, app details when denied,
    // and the app itself for a rejected token or normal running.
    if ("off".equals(state)) {
      intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      title = "Localização desligada";
      text = "Toque aqui e ligue a localização do celular. A base não está vendo você.";
    } else if ("denied".equals(state)) {
      intent = new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", getPackageName(), null)
      );
      title = "Localização sem permissão";
      text = "Toque aqui › Permissões › Localização › Permitir o tempo todo.";
    } else if ("token".equals(state)) {
      intent = new Intent(this, MainActivity.class);
      title = "Abra o app do motorista";
      text = "Abra o app uma vez para reativar o envio da localização.";
    } else {
      intent = new Intent(this, MainActivity.class);
      title = "Frota Motorista — enviando localização";
      text = "A base acompanha a sua rota, mesmo com o app fechado.";
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pending = PendingIntent.getActivity(this, 0, intent, flags);

    // Always posted under NOTIFICATION_ID, so it replaces the foreground notification.
    // onlyAlertOnce keeps updates quiet, while problem states get high priority.
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(getApplicationInfo().icon)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setPriority("on".equals(state) ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH)
      .setContentIntent(pending)
      .build();
  }
}
