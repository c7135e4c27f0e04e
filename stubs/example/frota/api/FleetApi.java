/*
 * Stand-in for the fleet's API at api.frota.example, a server that can't be had here: an HTTPS
 * server on 127.0.0.1 for POST /api/motorista/gps. It takes only "Authorization: Bearer <token>"
 * with the token it is given (401 otherwise), keeps the points and GPS states it received and answers
 * 200 with the config it is given, if any; while failing, it answers 500 as a server in trouble. It
 * serves with the key in javax.net.ssl.trustStore (made by the build); the JVM is pointed at it
 * for api.frota.example by -Djdk.net.hosts.file.
 */
package example.frota.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FleetApi {
  public final List<JSONObject> points = new CopyOnWriteArrayList<>();
  public final List<String> gpsStates = new CopyOnWriteArrayList<>();
  /** The status of every answer, in order. */
  public final List<Integer> answered = new CopyOnWriteArrayList<>();
  public volatile String token;
  public volatile JSONObject config;
  public volatile boolean failing;
  private final HttpsServer server;

  public FleetApi(String token) throws Exception {
    this.token = token;
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/motorista/gps", this::handle);
    server.start();
  }

  /** The endpoint that the app is given: the real host, with this server's port. */
  public String endpoint() {
    return "https://api.frota.example:" + server.getAddress().getPort() + "/api/motorista/gps";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status;
    String reply = "";
    String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      status = 401;
    } else if (failing) {
      status = 500;
    } else {
      try {
        JSONObject body = new JSONObject(request);
        JSONArray received = body.getJSONArray("points");
        for (int i = 0; i < received.length(); i++) {
          points.add(received.getJSONObject(i));
        }
        gpsStates.add(body.getString("gps"));
        JSONObject answer = new JSONObject();
        if (config != null) {
          answer.put("config", config);
        }
        reply = answer.toString();
        status = 200;
      } catch (JSONException e) {
        status = 400;
      }
    }
    answered.add(status);
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
