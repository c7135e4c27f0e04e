/*
 * What the plugin and the service share, kept in one private SharedPreferences file: the token and
 * its state, the endpoint, the schedule, the enabled flag, the last GPS state sent and the queue of
 * points not yet sent. The queue is a JSON array. The main thread adds to it while the network
 * thread drops what was sent, so both change it under one lock shared by every instance.
 */
package br.com.jaldalia.motorista;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EloupGpsStore {
  private static final Object QUEUE_LOCK = new Object();

  private final SharedPreferences prefs;

  public EloupGpsStore(Context context) {
    prefs = context.getSharedPreferences("eloup_gps", Context.MODE_PRIVATE);
  }

  /**
   * A new token starts out accepted: the server has not seen it yet.
   */
  public void saveToken(String token, long expiresAt) {
    prefs.edit()
      .putString("token", token)
      .putLong("token_expires_at", expiresAt)
      .putBoolean("token_rejected", false)
      .apply();
  }

  public void clearToken() {
    prefs.edit().remove("token").remove("token_expires_at").remove("token_rejected").apply();
  }

  public String token() {
    return prefs.getString("token", null);
  }

  public long tokenExpiresAt() {
    return prefs.getLong("token_expires_at", 0L);
  }

  public boolean tokenRejected() {
    return prefs.getBoolean("token_rejected", false);
  }

  public void setTokenRejected(boolean rejected) {
    prefs.edit().putBoolean("token_rejected", rejected).apply();
  }

  public void saveEndpoint(String endpoint) {
    prefs.edit().putString("endpoint", endpoint).apply();
  }

  public String endpoint() {
    return prefs.getString("endpoint", null);
  }

  public void saveSchedule(int intervalMinutes, String windowStart, String windowEnd, String weekdays) {
    prefs.edit()
      .putInt("interval_minutes", intervalMinutes)
      .putString("window_start", windowStart)
      .putString("window_end", windowEnd)
      .putString("weekdays", weekdays)
      .apply();
  }

  public int intervalMinutes() {
    return prefs.getInt("interval_minutes", 1);
  }

  public String windowStart() {
    return prefs.getString("window_start", null);
  }

  public String windowEnd() {
    return prefs.getString("window_end", null);
  }

  public String weekdays() {
    return prefs.getString("weekdays", "");
  }

  public void setEnabled(boolean enabled) {
    prefs.edit().putBoolean("enabled", enabled).apply();
  }

  public boolean isEnabled() {
    return prefs.getBoolean("enabled", false);
  }

  public String lastGpsReported() {
    return prefs.getString("last_gps_reported", null);
  }

  public void setLastGpsReported(String state) {
    prefs.edit().putString("last_gps_reported", state).apply();
  }

  public long lastSentAt() {
    return prefs.getLong("last_sent_at", 0L);
  }

  public void setLastSentAt(long time) {
    prefs.edit().putLong("last_sent_at", time).apply();
  }

  public JSONArray readQueue() {
    try {
      return new JSONArray(prefs.getString("queue", "[]"));
    } catch (JSONException e) {
      return new JSONArray();
    }
  }

  public int queued() {
    return readQueue().length();
  }

  public void enqueue(JSONObject point) {
    synchronized (QUEUE_LOCK) {
      JSONArray queue = readQueue();
      queue.put(point);
      prefs.edit().putString("queue", queue.toString()).apply();
    }
  }

  /**
   * Removes only the first count points, the ones just sent; those queued meanwhile stay.
   */
  public void dropFirst(int count) {
    synchronized (QUEUE_LOCK) {
      JSONArray queue = readQueue();
      JSONArray rest = new JSONArray();
      for (int i = count; i < queue.length(); i++) {
        rest.put(queue.opt(i));
      }
      prefs.edit().putString("queue", rest.toString()).apply();
    }
  }
}
