/*
 * Runs two MainActivity instances in one process: the principal, started through lan.start in
 * setup, and a companion that reaches it over the real network stack. Companion calls run on
 * another thread through companionCall, because lan.request blocks until the principal's page
 * replies. Meanwhile the test thread plays the principal's page by reading its onLiteLanRequest
 * script and answering with lan.reply. raw talks TLS directly to the principal's port to see how
 * it treats requests that Lite does not send.
 */
package com.valneto.lite.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.AndroidKeyStoreProvider;

/** Runs inside the test command's network namespace: a principal and a companion in one process. */
public class LanTest extends BridgeTest {
  ActivityController<MainActivity> companionController;
  MainActivity companion;
  JSONObject principal;

  @Before public void startPrincipal() throws Exception {
    // Installed before either activity is built.
    AndroidKeyStoreProvider.install();
    companionController = Robolectric.buildActivity(MainActivity.class).setup();
    companion = companionController.get();
    // The advertised name and an until one minute ahead come back through discovery as given.
    principal = (JSONObject) ok("lan.start", new JSONObject().put("name", "Caja 1").put("until", System.currentTimeMillis() + 60_000));
  }

  @After public void stopCompanion() {
    companionController.pause().stop().destroy();
  }

  /**
   * host and port always come from the principal; only the pin varies, so each case can change a
   * single field.
   */
  JSONObject invitation(String pin) throws Exception {
    return new JSONObject().put("host", principal.getString("host")).put("pin", pin).put("port", principal.getInt("port"));
  }

  /** The companion's call, made off the test thread while the test plays the other side. */
  CompletableFuture<JSONObject> companionCall(String action, JSONObject body) {
    // Checked exceptions are wrapped so they can pass through supplyAsync; a wrapped failure
    // surfaces when the future is read.
    return CompletableFuture.supplyAsync(() -> {
      try {
        return call(companion, action, body);
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    });
  }

  CompletableFuture<JSONObject> request(JSONObject invitation) throws Exception {
    return companionCall("lan.request", new JSONObject().put("invitation", invitation).put("payload", new JSONObject().put("order", 7)));
  }

  @Test public void companionReachesPrincipalAndGetsItsReply() throws Exception {
    String pin = principal.getString("pin");
    // The listener uses fixed port 9445, the pin is 64 lowercase hex characters, and the host
    // comes from the 10.77.0.x network of the test namespace.
    assertEquals(9445, principal.getInt("port"));
    assertTrue(pin.matches("[a-f0-9]{64}") && principal.getBoolean("tlsChecked"));
    assertTrue(principal.getString("host").startsWith("10.77.0."));

    // A query with the pin finds the principal marked as pairing; the query without a pin right
    // after still finds exactly one responder.
    JSONArray found = call(companion, "lan.discover", new JSONObject().put("pin", pin)).getJSONArray("result");
    assertEquals(1, found.length());
    assertEquals("Caja 1", found.getJSONObject(0).getString("name"));
    assertTrue(found.getJSONObject(0).getBoolean("pairing"));
    assertEquals(1, call(companion, "lan.discover", new JSONObject()).getJSONArray("result").length());

    CompletableFuture<JSONObject> answer = request(invitation(pin));
    // Captures the 36-character request id and the payload, which arrives as an escaped string
    // inside JSON.parse.
    Matcher asked = Pattern.compile("onLiteLanRequest\\(\"([0-9a-f-]{36})\",JSON.parse\\(\"(.*)\"\\)\\)").matcher(script("onLiteLanRequest("));
    assertTrue(asked.find());
    assertEquals("{\\\"order\\\":7}", asked.group(2));
    // The principal's reply is a JSON string, and it comes back to the companion as its result.
    ok("lan.reply", new JSONObject().put("id", asked.group(1)).put("response", "{\"ok\":true,\"folio\":12}"));
    JSONObject reply = answer.get(20, TimeUnit.SECONDS);
    assertEquals(12, reply.getJSONObject("result").getInt("folio"));

    // lan.stop closes the listener; the loop waits until a plain TCP connect is refused.
    ok("lan.stop", "{}");
    // A connection racing the close may still be taken while the accept thread wakes up.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    boolean refused = false;
    while (!refused && System.nanoTime() < deadline) {
      // A connect that succeeds means the listener has not closed yet; the short sleep spaces out
      // the next try.
      try (Socket probe = new Socket(principal.getString("host"), 9445)) {
        Thread.sleep(50);
      } catch (ConnectException closed) {
        refused = true;
      } catch (IOException racing) {
        // Reset while the listener closes: try again.
      }
    }
    assertTrue(refused);
    // After the stop the companion's request fails, and its code arrives beside error, not inside
    // result.
    assertEquals("LAN_CONNECT_REFUSED", request(invitation(pin)).get(20, TimeUnit.SECONDS).getString("code"));
  }

  /** Another host on the network answers the discovery query with a datagram that is not JSON. */
  @Test public void discoveryKeepsRespondersPastANonJsonReply() throws Exception {
    // Reuse is set before bind, so this socket can take 9446 alongside a socket that already holds
    // it.
    try (DatagramSocket other = new DatagramSocket(null)) {
      other.setReuseAddress(true);
      other.bind(new InetSocketAddress(9446));
      other.setSoTimeout(20_000);
      CompletableFuture<JSONObject> found = companionCall("lan.discover", new JSONObject());
      DatagramPacket query = new DatagramPacket(new byte[512], 512);
      // Waits for the companion's broadcast query and answers its source address with bytes that
      // are not JSON.
      other.receive(query);
      byte[] text = "not json".getBytes(StandardCharsets.UTF_8);
      other.send(new DatagramPacket(text, text.length, query.getSocketAddress()));
      JSONObject answer = found.get(20, TimeUnit.SECONDS);
      assertTrue(answer.toString(), answer.getBoolean("ok"));
      // The principal's valid reply still appears, so one bad datagram does not end the
      // collection.
      assertEquals(principal.getString("pin"), answer.getJSONArray("result").getJSONObject(0).getString("pin"));
    }
  }

  @Test public void pinAndAddressRules() throws Exception {
    String pin = principal.getString("pin");
    // Swapping the last character keeps the pin at 64 characters, e.g. a pin ending in "0" ends in
    // "1", so it passes the format check and fails only at the principal.
    JSONObject wrongPin = request(invitation(pin.substring(0, 63) + (pin.endsWith("0") ? "1" : "0"))).get(20, TimeUnit.SECONDS);
    assertFalse(wrongPin.getBoolean("ok"));
    assertEquals("LAN_PIN_MISMATCH", wrongPin.getString("code"));
    // A public address, a host name, a 63-character pin and a port other than the principal's are
    // each rejected with a message before any connection.
    assertEquals("La dirección no pertenece a la red local.", request(invitation(pin).put("host", "8.8.8.8")).get().getString("error"));
    assertEquals("Usa la dirección local de la tablet principal.", request(invitation(pin).put("host", "principal.local")).get().getString("error"));
    assertEquals("Invitación incompleta.", request(invitation(pin.substring(1))).get().getString("error"));
    assertEquals("Invitación incompleta.", request(invitation(pin).put("port", 443)).get().getString("error"));
  }

  /** Raw requests to the principal's port, as a client other than Lite would send them. */
  @Test public void principalRefusesMalformedRequests() throws Exception {
    // Each request differs from a valid one in one point: wrong method, an Origin header, no JSON
    // content type, a body that is not JSON, a repeated Content-Length, or a body that does not
    // parse. raw requires an HTTP 200 even here, so the refusal is read from the code in the JSON
    // body.
    String json = "Content-Type: application/json\r\n";
    assertEquals("LAN_REQUEST_INVALID", raw("GET /lite-lan HTTP/1.1\r\n" + json + "Content-Length: 2\r\n\r\n{}").getString("code"));
    assertEquals("LAN_REQUEST_INVALID", raw("POST /lite-lan HTTP/1.1\r\nOrigin: http://x\r\n" + json + "Content-Length: 2\r\n\r\n{}").getString("code"));
    assertEquals("LAN_REQUEST_INVALID", raw("POST /lite-lan HTTP/1.1\r\nContent-Length: 2\r\n\r\n{}").getString("code"));
    assertEquals("LAN_REQUEST_INVALID", raw("POST /lite-lan HTTP/1.1\r\n" + json + "Content-Length: 1\r\n\r\n{").getString("code"));
    assertEquals("LAN_REQUEST_INVALID", raw("POST /lite-lan HTTP/1.1\r\n" + json + "Content-Length: 2\r\nContent-Length: 2\r\n\r\n{}").getString("code"));
    assertEquals("LAN_REQUEST_INVALID", raw("POST /lite-lan HTTP/1.1\r\n" + json + "Content-Length: 3\r\n\r\n{x}").getString("code"));
  }

  /** A principal whose page never replies answers the companion after 15 s. */
  @Test public void unansweredRequestTimesOut() throws Exception {
    // The timeout code sits inside result: the principal did answer the companion, and its answer
    // is the timeout.
    JSONObject answer = request(invitation(principal.getString("pin"))).get(30, TimeUnit.SECONDS);
    assertEquals("LAN_PRINCIPAL_TIMEOUT", answer.getJSONObject("result").getString("code"));
  }

  private JSONObject raw(String request) throws Exception {
    SSLContext context = SSLContext.getInstance("TLS");
    // Accepts any server certificate, so the handshake succeeds whatever the principal presents.
    context.init(null, new TrustManager[]{new X509TrustManager() {
      @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
      @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
      @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }}, null);
    try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(principal.getString("host"), principal.getInt("port"))) {
      socket.setSoTimeout(20_000);
      OutputStream out = socket.getOutputStream();
      out.write(request.getBytes(StandardCharsets.UTF_8));
      out.flush();
      InputStream in = socket.getInputStream();
      // Reads until the principal closes the connection, so the whole response is in hand.
      String response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
      // The JSON body starts after the first blank line that ends the headers.
      return new JSONObject(response.substring(response.indexOf("\r\n\r\n") + 4));
    }
  }
}
