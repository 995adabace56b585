package de.zendario.pizzaprocloud.desktopclient.service.sip;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A registrar for tests on a UDP socket: challenges each REGISTER and SUBSCRIBE once with a
 * digest, accepts the answer when it fits the password, and keeps every message it receives.
 */
class SipPeer implements AutoCloseable {

    static final String REALM = "test";
    static final String NONCE = "n0nce";

    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final DatagramSocket socket;
    private final String password;

    SipPeer(String password) throws SocketException {
        this.password = password;
        // Port 0 on loopback lets the system pick a free port, which port() then exposes.
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A daemon thread does not keep the JVM alive. close() makes receive() throw, which ends
        // the loop.
        Thread thread = new Thread(this::serve, "sip-peer");
        thread.setDaemon(true);
        thread.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void send(String message, int port) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
    }

    private void serve() {
        // 65535 bytes fits any UDP datagram. The buffer is reused, so each message is copied into
        // a String before the next receive.
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                received.add(message);
                if (message.startsWith("REGISTER") || message.startsWith("SUBSCRIBE")) {
                    answer(message, packet.getPort());
                }
            } catch (IOException exception) {
                return;
            }
        }
    }

    private void answer(String request, int port) throws IOException {
        String authorization = header(request, "Authorization");
        // A request without Authorization gets the challenge. A wrong answer gets the same
        // challenge again, so a wrong password never registers.
        if (authorization == null) {
            send(response(request, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", algorithm=MD5\r\n"), port);
        } else if (digestFits(request.substring(0, request.indexOf(' ')), authorization)) {
            send(response(request, "200 OK", "Expires: 300\r\n"), port);
        } else {
            send(response(request, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + NONCE + "\", algorithm=MD5\r\n"), port);
        }
    }

    private boolean digestFits(String method, String authorization) {
        String user = parameter(authorization, "username");
        String uri = parameter(authorization, "uri");
        // Digest without qop: md5(md5(user:realm:password):nonce:md5(method:uri)). Realm and nonce
        // are fixed, so only the password decides the result.
        String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + NONCE + ":" + md5(method + ":" + uri));
        return expected.equals(parameter(authorization, "response"));
    }

    static String response(String request, String status, String extraHeaders) {
        return "SIP/2.0 " + status + "\r\n"
                + "Via: " + header(request, "Via") + "\r\n"
                + "From: " + header(request, "From") + "\r\n"
                + "To: " + header(request, "To") + ";tag=peer\r\n"
                + "Call-ID: " + header(request, "Call-ID") + "\r\n"
                + "CSeq: " + header(request, "CSeq") + "\r\n"
                + extraHeaders
                + "Content-Length: 0\r\n\r\n";
    }

    static String header(String message, String name) {
        // Multiline and case-insensitive, with an optional trailing CR stripped. Only the first
        // matching header is returned, and null when none is present.
        Matcher matcher = Pattern.compile("(?mi)^" + Pattern.quote(name) + ":\\s*(.*?)\\r?$").matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String parameter(String header, String name) {
        // Reads a quoted or unquoted value up to a quote or a comma. Returns null when the
        // parameter is missing.
        Matcher matcher = Pattern.compile(name + "=\"?([^\",]*)\"?").matcher(header);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String md5(String text) {
        try {
            // BigInteger drops leading zeros, so %032x pads the hash back to 32 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
