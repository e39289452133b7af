/*
 * Serves a JSON feed and an APK over HTTPS on the loopback address. The feed holds a manifest
 * built from the given APK (its lowercase hex SHA-256 and byte size) and an envelope with the
 * manifest's UTF-8 bytes in Base64 and a SHA256withECDSA signature over those same bytes. One EC
 * P-256 key pair both signs the manifest and backs the self-signed TLS certificate. start() makes
 * that certificate the only trusted one for default HttpsURLConnection sockets in this JVM, then
 * starts serving.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

/**
 * Stand-in for the update server: over HTTPS on port 443 of loopback it serves the feed
 * {manifest, envelope} for https://panel.pos-vendor.example/api/lite/v1/update, with the manifest
 * computed from the APK file it is given, and that file as
 * https://updates.example/lite/Valneto-Lite-VERSION.apk. The names reach loopback through
 * stubs/hosts; start() makes this JVM trust the server's self-signed certificate.
 */
public final class UpdateServer implements AutoCloseable {
  private static final char[] PASSWORD = "stand-in".toCharArray();
  private final HttpsServer server;
  private final SSLContext client;

  public UpdateServer(File apk, String version, long versionCode, long sequence, String signerSha256, long expiresAt)
      throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair pair = generator.generateKeyPair();
    long now = System.currentTimeMillis();
    X509Certificate certificate = AndroidKeyStoreProvider.selfSigned(pair, new X500Principal("CN=updates.example"),
        BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 86_400_000L),
        "panel.pos-vendor.example", "updates.example");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    keys.setKeyEntry("server", pair.getPrivate(), PASSWORD, new Certificate[]{certificate});
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(null, null);
    trusted.setCertificateEntry("server", certificate);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(trusted);
    client = SSLContext.getInstance("TLS");
    client.init(null, trust.getTrustManagers(), null);

    byte[] served = Files.readAllBytes(apk.toPath());
    StringBuilder sha256 = new StringBuilder();
    for (byte part : MessageDigest.getInstance("SHA-256").digest(served)) sha256.append(String.format("%02x", part & 0xff));
    String manifest = new JSONObject()
        .put("packageName", "com.valneto.lite.lab").put("version", version).put("versionCode", versionCode)
        .put("sequence", sequence).put("sha256", sha256.toString()).put("size", served.length)
        .put("url", "https://updates.example/lite/Valneto-Lite-" + version + ".apk")
        .put("signerSha256", signerSha256).put("expiresAt", expiresAt).toString();
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(pair.getPrivate());
    signature.update(manifest.getBytes(StandardCharsets.UTF_8));
    byte[] feed = new JSONObject().put("manifest", new JSONObject(manifest)).put("envelope", new JSONObject()
        .put("payload", Base64.getEncoder().encodeToString(manifest.getBytes(StandardCharsets.UTF_8)))
        .put("signature", Base64.getEncoder().encodeToString(signature.sign())))
        .toString().getBytes(StandardCharsets.UTF_8);

    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/api/lite/v1/update", exchange -> send(exchange, "application/json", feed));
    // The file is read at each request, so a file changed after the feed was computed is served
    // as it is now.
    server.createContext("/lite/Valneto-Lite-" + version + ".apk",
        exchange -> send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath())));
  }

  public UpdateServer start() {
    HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    server.start();
    return this;
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  @Override public void close() {
    server.stop(0);
  }
}
