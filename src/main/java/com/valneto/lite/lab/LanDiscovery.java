/*
 * Lets devices on the local network find each other with small JSON datagrams on UDP port 9446.
 * advertise stores the local identity and, when no socket is open, binds the port and starts a
 * daemon thread that answers valid queries with whatever identity is current. stop clears that
 * identity and closes the socket, which ends the thread's loop. discover broadcasts a random
 * nonce, listens for about 2.4 seconds and returns the replies that echo it, one per pin.
 */
package com.valneto.lite.lab;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** LAN-only presence protocol over UDP broadcast. */
final class LanDiscovery {
    private static final String FORMAT = "valneto-lite-discovery-v1";
    private static final int PORT = 9446;
    private volatile DatagramSocket server;
    /**
     * Volatile because the responder thread reads it on every query while advertise and stop
     * replace it.
     */
    private volatile JSONObject info;

    synchronized boolean advertise(JSONObject identity) throws Exception {
        // The pin must be 64 lowercase hex characters and the port within 1024 to 65535.
        if (!identity.optString("pin").matches("[a-f0-9]{64}") ||
                identity.optInt("port") < 1024 || identity.optInt("port") > 65535)
            throw new Exception("Identidad local no disponible.");
        // The name defaults to Caja principal and is cut to 80 characters, the same limit discover
        // enforces on replies; until is compared with the current time in milliseconds to report
        // pairing.
        info = new JSONObject().put("pin", identity.getString("pin")).put("port", identity.getInt("port"))
                .put("name", identity.optString("name", "Caja principal").substring(0,
                        Math.min(80, identity.optString("name", "Caja principal").length())))
                .put("until", identity.optLong("until", 0));
        // With the responder already running, only the identity is replaced and the existing
        // thread serves it.
        if (server != null && !server.isClosed()) return true;
        DatagramSocket socket = new DatagramSocket(null);
        // A failed bind closes the socket before the error propagates, leaving server unset.
        try { socket.setReuseAddress(true); socket.bind(new InetSocketAddress(PORT)); } catch (Exception error) { socket.close(); throw error; }
        server = socket;
        Thread thread = new Thread(() -> {
            // Per-host time of the last answered query, to rate-limit replies.
            Map<String, Long> lastSeen = new HashMap<>();
            // After stop closes the socket, receive throws, the exception is swallowed and the
            // isClosed check ends the loop.
            while (!socket.isClosed()) try {
                byte[] buffer = new byte[512]; DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // Oversized queries and senders outside private address ranges are dropped before
                // parsing.
                socket.receive(packet); if (packet.getLength() > 256 || !packet.getAddress().isSiteLocalAddress()) continue;
                String source = packet.getAddress().getHostAddress(); long now = System.currentTimeMillis();
                // A host answered less than 700 ms ago is ignored; only queries that pass
                // validation update its time, and the map is cleared once it exceeds 128 hosts to
                // bound its size.
                if (now - lastSeen.getOrDefault(source, 0L) < 700) continue;
                JSONObject query = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                JSONObject current = info; if (current == null || !FORMAT.equals(query.optString("format")) ||
                        !query.optString("nonce").matches("[a-f0-9]{32}")) continue;
                lastSeen.put(source, now); if (lastSeen.size() > 128) lastSeen.clear();
                // The reply echoes the query's nonce so the asker can match it; pairing is true
                // only while until is later than now.
                byte[] response = new JSONObject().put("format", FORMAT).put("nonce", query.getString("nonce"))
                        .put("pin", current.getString("pin")).put("port", current.getInt("port"))
                        .put("name", current.getString("name"))
                        .put("pairing", current.optLong("until") > now)
                        .toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(response, response.length, packet.getAddress(), packet.getPort()));
            } catch (Exception ignored) {}
        }, "LiteDiscovery"); thread.setDaemon(true); thread.start(); return true;
    }

    synchronized void stop() {
        // Clearing info first leaves any query handled before the close unanswered.
        info = null; DatagramSocket socket = server; server = null; if (socket != null) socket.close();
    }

    static JSONArray discover(String expectedPin) throws Exception {
        // An empty expectedPin accepts any responder; otherwise it must be a 64-character hex pin
        // and only that device is kept.
        if (!expectedPin.isEmpty() && !expectedPin.matches("[a-f0-9]{64}")) throw new Exception("Identidad local inválida.");
        Map<String, JSONObject> results = new LinkedHashMap<>();
        byte[] nonceBytes = new byte[16]; new SecureRandom().nextBytes(nonceBytes);
        String nonce = LanTransport.hex(nonceBytes);
        try (DatagramSocket socket = new DatagramSocket()) {
            // The 300 ms receive timeout lets the loop below re-check its deadline when no reply
            // arrives.
            socket.setBroadcast(true); socket.setSoTimeout(300);
            // Targets are the limited broadcast address plus each active, non-loopback interface's
            // IPv4 private broadcast address; the set removes duplicates.
            Set<InetAddress> targets = new HashSet<>(); targets.add(InetAddress.getByName("255.255.255.255"));
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                 interfaces.hasMoreElements(); ) {
                NetworkInterface network = interfaces.nextElement();
                if (!network.isUp() || network.isLoopback()) continue;
                for (InterfaceAddress address : network.getInterfaceAddresses())
                    if (address.getAddress() instanceof Inet4Address && address.getAddress().isSiteLocalAddress() &&
                            address.getBroadcast() != null) targets.add(address.getBroadcast());
            }
            byte[] query = new JSONObject().put("format", FORMAT).put("nonce", nonce).toString()
                    .getBytes(StandardCharsets.UTF_8);
            // A send failure on one target is ignored so the others are still tried.
            for (InetAddress target : targets) try {
                socket.send(new DatagramPacket(query, query.length, target, PORT));
            } catch (Exception ignored) {}
            long deadline = System.currentTimeMillis() + 2400;
            // Timeouts and malformed JSON only skip to the next receive; any other exception ends
            // discovery and reaches the caller.
            while (System.currentTimeMillis() < deadline) try {
                byte[] buffer = new byte[1100]; DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet); if (packet.getLength() > 1024 || !packet.getAddress().isSiteLocalAddress()) continue;
                JSONObject response = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                // A reply counts only if it echoes this call's nonce and carries a valid pin, port
                // and a name of at most 80 characters; once 30 results exist, further replies are
                // dropped, even for pins already seen.
                if (!FORMAT.equals(response.optString("format")) || !nonce.equals(response.optString("nonce")) ||
                        !response.optString("pin").matches("[a-f0-9]{64}") || response.optInt("port") < 1024 ||
                        response.optInt("port") > 65535 || response.optString("name").length() > 80 ||
                        (!expectedPin.isEmpty() && !expectedPin.equals(response.optString("pin"))) || results.size() >= 30) continue;
                // Keyed by pin, so a device answering on several broadcast addresses appears once
                // with the host of its latest reply, in first-arrival order; the host comes from
                // the packet's source address, not from the reply body.
                results.put(response.getString("pin"), new JSONObject().put("host", packet.getAddress().getHostAddress())
                        .put("pin", response.getString("pin")).put("port", response.getInt("port"))
                        .put("name", response.optString("name", "Caja principal"))
                        .put("pairing", response.optBoolean("pairing")));
            } catch (SocketTimeoutException | JSONException ignored) {}
        }
        return new JSONArray(results.values());
    }
}
