package de.zendario.pizzaprocloud.desktopclient;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The cloud of the client for tests: the registration, websocket proxy, print and cashdesk
 * endpoints over HTTP, and a socket.io server that takes connections with a valid token.
 */
public class CloudFake {

    private static final Algorithm KEY = Algorithm.HMAC256("test-key");

    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final BlockingQueue<String> clientMessages = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> connectedTokens = new LinkedBlockingQueue<>();
    /**
     * Number of /claim requests still to refuse with 401 even with a valid token. Each refusal
     * takes one off the count.
     */
    public final AtomicInteger claimsToRefuse = new AtomicInteger();
    public volatile boolean clientMonitorEnabled = true;
    /**
     * By default a claim finds an empty task list.
     */
    public volatile String claimAnswer = "{\"tasks\":[]}";

    private final HttpServer http;
    private final SocketIOServer socket;

    public CloudFake() throws IOException {
        int socketPort;
        // Port 0 makes the OS pick a free port. The socket is closed again so socket.io can bind
        // that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            socketPort = free.getLocalPort();
        }
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(socketPort);
        // Must equal the path that /connections hands out, or clients connect to a context nobody
        // serves.
        configuration.setContext("/websocketproxy/socket.io");
        // substring(7) cuts the 7 characters of "Bearer ". Only unexpired tokens signed with KEY
        // pass.
        configuration.setAuthorizationListener(data -> isValid(data.getSingleUrlParam("Authorization").substring(7)));
        socket = new SocketIOServer(configuration);
        socket.addConnectListener(client -> connectedTokens.add(client.getHandshakeData().getSingleUrlParam("Authorization").substring(7)));
        socket.addEventListener("client-message", String.class, (client, message, ack) -> clientMessages.add(message));
        socket.start();

        // Port 0 again gives a free port. url() reads back the one actually bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> answer(exchange, "http://127.0.0.1:" + socketPort));
        http.start();
    }

    /** A started fake, for a test class's static field. */
    public static CloudFake started() {
        try {
            return new CloudFake();
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static String token(long secondsValid) {
        // A negative secondsValid gives a token that is already expired, e.g. token(-5).
        return JWT.create().withSubject("demo").withExpiresAt(Instant.now().plusSeconds(secondsValid)).sign(KEY);
    }

    /** Sends a server message the way the cloud does. */
    public void emit(String type, String data) {
        // data is spliced in raw, so callers must pass valid JSON such as "{}" or "[]".
        socket.getBroadcastOperations().sendEvent("message",
                "{\"eventId\":\"e1\",\"traceId\":\"t1\",\"type\":\"" + type + "\",\"data\":" + data + "}");
    }

    public void disconnectClients() {
        socket.getAllClients().forEach(client -> client.disconnect());
    }

    public void stop() {
        socket.stop();
        http.stop(0);
    }

    private static boolean isValid(String token) {
        try {
            JWT.require(KEY).build().verify(token);
            return true;
        } catch (JWTVerificationException exception) {
            return false;
        }
    }

    private void answer(HttpExchange exchange, String socketUrl) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // A missing header becomes the text "null". That fails verification, so the request is
        // answered 401.
        String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
        requests.add(exchange.getRequestMethod() + " " + path + " " + body);
        int status = 200;
        String answer = "{}";
        if (path.endsWith("/app/login")) {
            // Login answers 404 unless the body mentions "secret", but it sends a token body in
            // both cases.
            status = body.contains("\"secret\"") ? 200 : 404;
            answer = "{\"accessToken\":\"" + token(3600) + "\",\"refreshToken\":\"refresh-1\"}";
        } else if (path.endsWith("/auth/refresh")) {
            answer = "{\"accessToken\":\"" + token(3600) + "\",\"refreshToken\":\"refresh-2\"}";
        } else if (!isValid(bearer) || path.endsWith("/claim") && claimsToRefuse.getAndDecrement() > 0) {
            status = 401;
        } else if (path.endsWith("/auth/authenticated")) {
            answer = "{\"jwt\":\"" + token(3600) + "\"}";
        } else if (path.endsWith("/connections")) {
            answer = "{\"url\":\"" + socketUrl + "\",\"path\":\"/websocketproxy/socket.io\"}";
        } else if (path.endsWith("/claim")) {
            answer = claimAnswer;
        } else if (path.endsWith("/clientMonitorConfig")) {
            answer = "{\"enabled\":" + clientMonitorEnabled + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The length is the UTF-8 byte count, not the character count.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
