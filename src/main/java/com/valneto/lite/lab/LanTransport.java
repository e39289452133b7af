/*
 * Runs a TLS request/response channel between two tablets on a local network. On the server side,
 * start() creates or reuses an EC key in the Android keystore, proves it with a loopback
 * handshake, and listens on port 9445. Each connection is read as one JSON POST, passed to the
 * Handler under a fresh id, and held until reply() supplies the answer or 15 seconds pass. On the
 * client side, request() connects to the address in an invitation, trusts only the certificate
 * whose public-key hash equals the invitation's pin, sends the payload and reads one JSON
 * response. The pending map links serve(), reply() and stop().
 */
package com.valneto.lite.lab;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

final class LanTransport {
    /**
     * Called on a pool thread with a random id and the re-serialized request body; the answer must
     * come back through reply(id, ...) within 15 seconds or the caller gets a timeout error.
     */
    interface Handler { void request(String id, String body); }
    /**
     * Largest request body in bytes (1 MiB), enforced by serve() and by request() before sending;
     * responses use a separate bound of 6,291,456 bytes.
     */
    private static final int MAX = 1_048_576;
    /**
     * The key pair is generated only when this alias is absent, so the pin stays the same across
     * restarts while the keystore entry exists.
     */
    private static final String ALIAS = "valneto-lite-lan-tls-ec-v2";
    private final Handler handler;
    /**
     * Guarded by the synchronized start() and stop(); null or closed means nothing is listening.
     */
    private SSLServerSocket server;
    /**
     * Four fixed threads and a queue of twelve, so at most 16 connections are held at once; the
     * accept loop closes any connection the pool rejects.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(12));
    /**
     * Maps a request id to its waiting Pending; an entry lives from the moment the body is parsed
     * until serve() reaches its finally block.
     */
    private final ConcurrentHashMap<String, Pending> pending = new ConcurrentHashMap<>();
    /**
     * Code of the last failed server exchange, cleared by the next success; volatile because pool
     * threads write it and start() reads it.
     */
    private volatile String lastFailure = "";
    /**
     * Carries a machine-readable code alongside the user-facing message so callers can branch
     * without parsing text.
     */
    static final class Failure extends IOException {
        final String code;
        Failure(String code, String message, Throwable cause) { super(message, cause); this.code = code; }
    }
    LanTransport(Handler handler) { this.handler = handler; }

    /**
     * Masking with 0xff stops negative bytes from sign-extending, so -1 becomes "ff" and each byte
     * always yields two lowercase digits.
     */
    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte value : bytes) b.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return b.toString();
    }
    /**
     * Hashes the encoded public key rather than the whole certificate, giving 64 hex characters,
     * the exact shape request() requires of an invitation pin.
     */
    static String pin(Certificate certificate) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded()));
    }
    static InetAddress privateAddress(String host) throws Exception {
        if (!host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            throw new IOException("Usa la dirección local de la tablet principal.");
        }
        InetAddress address = InetAddress.getByName(host);
        if (!(address instanceof java.net.Inet4Address) || !address.isSiteLocalAddress()) {
            throw new IOException("La dirección no pertenece a la red local.");
        }
        return address;
    }

    /**
     * Creates a P-256 key with a self-signed certificate valid from one day before creation
     * (86,400,000 ms) to 3,650 days after (315,360,000,000 ms). The one-day backdate lets a peer
     * whose clock runs up to a day behind still pass checkValidity.
     */
    private KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with a null parameter before aliases can be queried.
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore"
            );
            generator.initialize(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
            )
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256)
                    .setCertificateSubject(new X500Principal("CN=Valneto Lite LAN"))
                    .setCertificateSerialNumber(new java.math.BigInteger(120, new SecureRandom()))
                    .setCertificateNotBefore(new Date(System.currentTimeMillis() - 86_400_000L))
                    .setCertificateNotAfter(new Date(System.currentTimeMillis() + 315_360_000_000L))
                    .build()
            );
            generator.generateKeyPair();
        }
        return store;
    }

    /**
     * Opens the listener only if none is open, but rebuilds the address list on every call.
     * Returns host, addresses, port, pin, tlsChecked and lastFailure. If no site-local IPv4
     * address exists, it stops the listener and throws.
     */
    synchronized JSONObject start() throws Exception {
        KeyStore store = keys();
        if (server == null || server.isClosed()) {
            PrivateKey privateKey = (PrivateKey) store.getKey(ALIAS, null);
            X509Certificate cert = (X509Certificate) store.getCertificate(ALIAS);
            // Serves a single EC key under ALIAS and answers null for any other key type or alias;
            // the client-alias methods return null because this context is used only on the
            // accepting side.
            X509ExtendedKeyManager keyManager = new X509ExtendedKeyManager() {
                @Override public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                    return "EC".equals(keyType) ? ALIAS : null;
                }
                @Override public String[] getServerAliases(String keyType, Principal[] issuers) {
                    return "EC".equals(keyType) ? new String[]{ALIAS} : null;
                }
                @Override public X509Certificate[] getCertificateChain(String alias) {
                    return ALIAS.equals(alias) ? new X509Certificate[]{cert} : null;
                }
                @Override public PrivateKey getPrivateKey(String alias) {
                    return ALIAS.equals(alias) ? privateKey : null;
                }
                @Override public String chooseClientAlias(String[] type, Principal[] issuers, Socket socket) { return null; }
                @Override public String[] getClientAliases(String type, Principal[] issuers) { return null; }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(new KeyManager[]{keyManager}, null, new SecureRandom());
            // Runs before the port is bound, so a key or certificate that cannot complete a
            // handshake throws LAN_TLS_SELF_TEST and nothing listens.
            selfCheck(context, pin(cert));
            // Binds every interface with a backlog of 12; peers are filtered by address after
            // accept. Only TLS 1.2 is enabled on both server and client.
            server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(
                    9445, 12, InetAddress.getByName("0.0.0.0"));
            server.setEnabledProtocols(new String[]{"TLSv1.2"});
            // The accept loop keeps its own socket so stop() clearing the field does not affect it
            SSLServerSocket listener = server;
            // Closes peers that are not site-local, which includes loopback. After an accept error
            // on an open socket it sleeps 100 ms to avoid spinning, and exits once stop() closes
            // the listener.
            Thread accept = new Thread(() -> {
                while (!listener.isClosed()) {
                    try {
                        SSLSocket socket = (SSLSocket) listener.accept();
                        if (!socket.getInetAddress().isSiteLocalAddress()) { socket.close(); continue; }
                        // The TLS handshake runs inside serve() on a pool thread, so a slow peer
                        // cannot stall accepting others.
                        try { pool.execute(() -> serve(socket)); } catch (RejectedExecutionException error) { socket.close(); }
                    } catch (IOException error) {
                        if (!listener.isClosed()) try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                    }
                }
            }, "LiteLanTLS");
            // Daemon, so this thread never keeps the process alive on its own.
            accept.setDaemon(true);
            accept.start();
        }
        JSONArray addresses = new JSONArray();
        ArrayList<String> routes = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface network = interfaces.nextElement();
            if (!network.isUp() || network.isLoopback()) continue;
            Enumeration<InetAddress> values = network.getInetAddresses();
            while (values.hasMoreElements()) {
                InetAddress value = values.nextElement();
                if (value instanceof java.net.Inet4Address && value.isSiteLocalAddress()) {
                    if (network.getName().startsWith("wlan") || network.getName().startsWith("eth")
                            || network.getName().startsWith("ap")) {
                        routes.add(value.getHostAddress());
                    } else {
                        others.add(value.getHostAddress());
                    }
                }
            }
        }
        routes.addAll(others);
        for (String address : routes) addresses.put(address);
        if (routes.isEmpty()) {
            // stop() is synchronized on the same object, so calling it from inside start()
            // re-enters without blocking.
            stop();
            throw new IOException(
                    "Conecta la tablet a una red Wi-Fi o activa un punto de acceso local."
            );
        }
        // tlsChecked can be true here because a listener only exists after selfCheck succeeded for
        // it.
        return new JSONObject().put("host", routes.get(0)).put("addresses", addresses)
                .put("port", server.getLocalPort())
                .put("pin", pin(store.getCertificate(ALIAS))).put("tlsChecked", true)
                .put("lastFailure", lastFailure);
    }
    /**
     * Closing the socket ends the accept loop. Each waiting serve() is released with an error
     * JSON, so it replies immediately instead of waiting 15 seconds.
     */
    synchronized void stop() {
        if (server != null) try { server.close(); } catch (IOException ignored) {}
        server = null;
        for (Pending item : pending.values()) {
            item.response = "{\"ok\":false,\"error\":\"La tablet principal detuvo la conexión.\"}";
            item.ready.countDown();
        }
        pending.clear();
    }
    /**
     * After shutdownNow the pool accepts no more work, so any later connection is rejected and
     * closed.
     */
    void destroy() { stop(); pool.shutdownNow(); }
    /**
     * Unknown or already removed ids are ignored, and a response of 6,291,456 characters or more
     * is dropped, leaving the waiter to time out. The response is stored before countDown so the
     * waiting thread sees it.
     */
    void reply(String id, String response) {
        Pending item = pending.get(id);
        if (item != null && response.length() < 6_291_456) {
            item.response = response;
            item.ready.countDown();
        }
    }
    /**
     * Handshakes against itself over loopback on an ephemeral port, using the real server context
     * and the same pin-checking client as request(). Both sides use 5 s timeouts, and the accept
     * side gets 6 s to finish. Any failure becomes LAN_TLS_SELF_TEST.
     */
    private static void selfCheck(SSLContext context, String expectedPin) throws Exception {
        try (SSLServerSocket checker = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(
                0, 1, InetAddress.getLoopbackAddress())) {
            checker.setEnabledProtocols(new String[]{"TLSv1.2"});
            checker.setSoTimeout(5_000);
            FutureTask<Void> accepted = new FutureTask<>(() -> {
                try (SSLSocket socket = (SSLSocket) checker.accept()) {
                    socket.setSoTimeout(5_000);
                    socket.startHandshake();
                }
                return null;
            });
            Thread acceptThread = new Thread(accepted, "LiteLanSelfCheck");
            acceptThread.setDaemon(true);
            acceptThread.start();
            try (SSLSocket client = (SSLSocket) clientContext(expectedPin).getSocketFactory().createSocket()) {
                client.setEnabledProtocols(new String[]{"TLSv1.2"});
                client.connect(new InetSocketAddress(checker.getInetAddress(), checker.getLocalPort()), 5_000);
                client.setSoTimeout(5_000);
                client.startHandshake();
                accepted.get(6, TimeUnit.SECONDS);
            } catch (Exception failure) {
                throw new Failure("LAN_TLS_SELF_TEST", "LAN_TLS_SELF_TEST: Esta tablet no pudo iniciar "
                        + "su conexión segura local. Actualiza Lite en la principal, revisa fecha y hora "
                        + "y vuelve a abrirla. No borres datos. Si continúa, comparte este código con soporte.", failure);
            }
        }
    }
    /**
     * Reads one byte at a time so that no body bytes after the header are consumed. CR is dropped,
     * and a line longer than 8,192 bytes throws. EOF with nothing read throws EOFException, while
     * EOF after partial text returns that text.
     */
    private static String line(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current;
        while ((current = input.read()) != -1 && current != '\n') {
            if (current != '\r') out.write(current);
            if (out.size() > 8_192) throw new IOException("Cabecera demasiado grande.");
        }
        if (current == -1 && out.size() == 0) throw new EOFException();
        return out.toString("UTF-8");
    }
    /**
     * Always sends status 200; errors travel inside the JSON with ok false. Content-Length is the
     * UTF-8 byte count, not the character count.
     */
    private static void send(SSLSocket socket, String body) throws Exception {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        OutputStream output = socket.getOutputStream();
        output.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
                + "Cache-Control: no-store\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.write(data);
        output.flush();
    }
    /**
     * stage records how far the exchange got, and the catch block maps it to a failure code;
     * tlsReady decides whether an error body can still be sent.
     */
    private void serve(SSLSocket socket) {
        String id = null;
        String stage = "TLS";
        boolean tlsReady = false;
        try {
            // The 5 s timeout covers the handshake and socket reads, not the 15 s wait for the
            // handler.
            socket.setSoTimeout(5_000);
            socket.startHandshake();
            tlsReady = true;
            stage = "REQUEST";
            InputStream input = socket.getInputStream();
            // Only this exact request line is accepted; any other method, path or version is
            // rejected as REQUEST_INVALID.
            if (!line(input).equals("POST /lite-lan HTTP/1.1")) throw new IOException("Ruta no disponible.");
            int length = -1;
            int headerBytes = 0;
            boolean json = false;
            while (true) {
                String header = line(input);
                // Counts header characters without CR and LF, capping the whole header block at
                // 16,384.
                headerBytes += header.length();
                if (headerBytes > 16_384) throw new IOException("Cabecera demasiado grande.");
                if (header.isEmpty()) break;
                String lower = header.toLowerCase(Locale.ROOT);
                // Requests carrying Origin, Cookie or Transfer-Encoding are refused. Without
                // chunked encoding, the body must be framed by Content-Length.
                if (lower.startsWith("origin:") || lower.startsWith("cookie:") || lower.startsWith("transfer-encoding:")) {
                    throw new IOException("Usa Valneto Lite para vincular este equipo.");
                }
                if (lower.startsWith("content-length:")) {
                    if (length != -1) throw new IOException("Longitud duplicada.");
                    // substring(15) skips the 15 characters of "content-length:". A non-numeric
                    // value throws NumberFormatException, and a negative one fails the check
                    // below.
                    length = Integer.parseInt(header.substring(15).trim());
                }
                if (lower.startsWith("content-type:") && lower.contains("application/json")) json = true;
            }
            // At least 2 bytes, the size of "{}", and at most MAX; a JSON content type is also
            // required.
            if (!json || length < 2 || length > MAX) throw new IOException("Solicitud inválida.");
            byte[] bytes = new byte[length];
            int read = 0;
            // read may return fewer bytes than asked, so it loops until the declared length is
            // filled or EOF throws.
            while (read < length) {
                int value = input.read(bytes, read, length - read);
                if (value < 0) throw new EOFException();
                read += value;
            }
            // Parsing rejects anything that is not a JSON object, and the handler receives the
            // re-serialized text rather than the raw bytes.
            String body = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).toString();
            id = UUID.randomUUID().toString();
            Pending item = new Pending();
            // Registered before the handler runs, so a reply() that arrives synchronously inside
            // handler.request still finds its entry.
            pending.put(id, item);
            stage = "PRINCIPAL";
            handler.request(id, body);
            // If stop() ran meanwhile, the latch is released with the stop message and that
            // message is sent normally.
            if (!item.ready.await(15, TimeUnit.SECONDS)) throw new IOException("La principal no respondió.");
            stage = "RESPONSE";
            send(socket, item.response);
            lastFailure = "";
        } catch (Exception error) {
            // TLS maps to LAN_TLS_NEGOTIATION, REQUEST to LAN_REQUEST_INVALID, PRINCIPAL to
            // LAN_PRINCIPAL_TIMEOUT and RESPONSE to LAN_RESPONSE_INTERRUPTED. PRINCIPAL also
            // covers an exception thrown by the handler itself.
            lastFailure = "LAN_" + (stage.equals("TLS") ? "TLS_NEGOTIATION"
                    : stage.equals("PRINCIPAL") ? "PRINCIPAL_TIMEOUT"
                    : stage.equals("RESPONSE") ? "RESPONSE_INTERRUPTED" : "REQUEST_INVALID");
            try {
                // An error body is sent only over an established TLS session that has not yet sent
                // a response; in the RESPONSE stage the send itself failed. Errors from this
                // attempt are swallowed.
                if (tlsReady && !"RESPONSE".equals(stage)) {
                    String detail = "PRINCIPAL".equals(stage)
                            ? "La pantalla de la principal no respondió a tiempo. Mantén Lite abierto y revisa allí el resultado antes de repetir la operación."
                            : "La principal recibió una solicitud local incompleta o incompatible. Actualiza Lite en ambos equipos y genera un QR nuevo.";
                    send(socket, new JSONObject()
                            .put("ok", false).put("code", lastFailure)
                            .put("error", detail + " Código: " + lastFailure)
                            .put("rejected", false).toString());
                }
            } catch (Exception ignored) {
            }
        } finally {
            // Removing the id makes any later reply() for it a no-op.
            if (id != null) pending.remove(id);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
    /**
     * Presents no client certificate. The trust manager accepts only a one-certificate chain that
     * is currently valid and whose pin matches, compared with MessageDigest.isEqual. Every
     * rejection uses the LAN_PIN_MISMATCH marker that failure() searches for.
     */
    private static SSLContext clientContext(String expectedPin) throws Exception {
        X509TrustManager pinManager = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException("No disponible");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try {
                    if (chain == null || chain.length != 1) throw new Exception();
                    chain[0].checkValidity();
                    String actual = pin(chain[0]);
                    if (!MessageDigest.isEqual(actual.getBytes(StandardCharsets.US_ASCII),
                            expectedPin.getBytes(StandardCharsets.US_ASCII))) throw new Exception();
                } catch (Exception error) {
                    throw new CertificateException("LAN_PIN_MISMATCH: La identidad o fecha de la tablet principal no coincide con el QR.");
                }
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{pinManager}, new SecureRandom());
        return context;
    }
    /**
     * Joins every message along the cause chain, with null messages written as "null". The pin
     * marker wins over the stage, so a handshake failure caused by the trust manager is reported
     * as LAN_PIN_MISMATCH rather than LAN_TLS_NEGOTIATION.
     */
    static Failure failure(String stage, Exception error) {
        String chain = "";
        Throwable current = error;
        while (current != null) {
            chain += " " + String.valueOf(current.getMessage());
            current = current.getCause();
        }
        String code;
        String detail;
        if (chain.contains("LAN_PIN_MISMATCH")) {
            code = "LAN_PIN_MISMATCH";
            detail = "La identidad segura de la principal no coincide con este QR o su certificado está"
                    + " fuera de fecha. Revisa fecha y hora de ambos Android y genera un QR nuevo en"
                    + " la principal correcta.";
        } else if (stage.equals("TLS")) {
            code = "LAN_TLS_NEGOTIATION";
            detail = "La principal cerró la conexión al negociar el cifrado. Actualiza Lite en AMBOS"
                    + " Android, cierra y vuelve a abrir Lite en la principal y genera un QR nuevo."
                    + " No borres caché ni datos.";
        } else if (stage.equals("CONNECT")) {
            // SocketTimeoutException gives LAN_CONNECT_TIMEOUT, ConnectException gives
            // LAN_CONNECT_REFUSED, and anything else gives LAN_CONNECT_FAILED.
            code = error instanceof java.net.SocketTimeoutException ? "LAN_CONNECT_TIMEOUT"
                    : error instanceof java.net.ConnectException ? "LAN_CONNECT_REFUSED"
                    : "LAN_CONNECT_FAILED";
            detail = "No se pudo llegar al servicio local de la principal. Mantén Lite abierto allí y"
                    + " revisa su IP y Wi-Fi; una red de invitados puede impedir la comunicación"
                    + " entre equipos.";
        } else {
            // Reached for the RESPONSE stage, after the handshake, when the request may already
            // have been processed on the other side.
            code = error instanceof java.net.SocketTimeoutException ? "LAN_RESPONSE_TIMEOUT"
                    : "LAN_RESPONSE_INTERRUPTED";
            detail = "La conexión segura se abrió, pero no se recibió la confirmación completa."
                    + " Revisa el resultado en la principal antes de repetir un pedido."
                    + " La referencia pendiente se conserva.";
        }
        return new Failure(code, detail + " Código: " + code, error);
    }
    /**
     * Checks the invitation and size before connecting; a missing key throws JSONException
     * directly, not a Failure. stage moves from CONNECT to TLS to RESPONSE so failure() can
     * classify errors.
     */
    static JSONObject request(JSONObject invitation, JSONObject payload) throws Exception {
        String host = invitation.getString("host");
        String expectedPin = invitation.getString("pin");
        InetAddress address = privateAddress(host);
        int port = invitation.getInt("port");
        // Ports below 1024 are refused, and the pin must be exactly 64 lowercase hex characters,
        // as produced by pin().
        if (port < 1024 || port > 65_535 || !expectedPin.matches("[a-f0-9]{64}")) {
            throw new IOException("Invitación incompleta.");
        }
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        if (body.length > MAX) throw new IOException("Pedido demasiado grande.");
        String stage = "CONNECT";
        try {
            try (SSLSocket socket = (SSLSocket) clientContext(expectedPin).getSocketFactory().createSocket()) {
                socket.setEnabledProtocols(new String[]{"TLSv1.2"});
                socket.connect(new InetSocketAddress(address, port), 5_000);
                // A 20 s read timeout outlasts the server's 15 s wait, so the server's timeout
                // error body can arrive before the client gives up.
                socket.setSoTimeout(20_000);
                stage = "TLS";
                socket.startHandshake();
                stage = "RESPONSE";
                OutputStream output = socket.getOutputStream();
                output.write(("POST /lite-lan HTTP/1.1\r\nHost: " + host
                        + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                output.write(body);
                output.flush();
                InputStream input = socket.getInputStream();
                // Only this exact status line is accepted, matching what send() always writes.
                if (!line(input).equals("HTTP/1.1 200 OK")) throw new IOException("La principal no pudo confirmar.");
                int length = -1;
                int headerBytes = 0;
                while (true) {
                    String header = line(input);
                    headerBytes += header.length();
                    if (headerBytes > 16_384) throw new IOException("Respuesta inválida.");
                    if (header.isEmpty()) break;
                    if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                        if (length != -1) throw new IOException("Longitud duplicada.");
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                // A missing Content-Length leaves -1 and is rejected. The upper bound matches the
                // limit reply() enforces on the server.
                if (length < 2 || length > 6_291_456) throw new IOException("Respuesta inválida.");
                byte[] out = new byte[length];
                int read = 0;
                while (read < length) {
                    int value = input.read(out, read, length - read);
                    if (value < 0) throw new EOFException();
                    read += value;
                }
                // The response must be a JSON object; anything else throws inside the try and is
                // classified as a RESPONSE failure.
                return new JSONObject(new String(out, StandardCharsets.UTF_8));
            }
        } catch (Exception error) {
            throw failure(stage, error);
        }
    }

    /**
     * One-shot handoff between serve() and reply() or stop(). The latch starts at 1, so a second
     * countDown has no effect, and it makes the stored response visible to the waiting thread.
     */
    static final class Pending {
        String response;
        final CountDownLatch ready = new CountDownLatch(1);
    }
}
