/*
 * Stand-in for the ordering cloud of the desktop client: the registration service (login,
 * refresh, authenticated), the websocket proxy (endpoint lookup and a socket.io server), the
 * print service (claim, status) and the cashdesk service (client monitor). It keeps everything
 * in memory and serves /stub/... for the person running it.
 */
package stub.cloud;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@SpringBootApplication
@RestController
public class CloudStub {

    private static final String SOCKET_PATH = "/websocketproxy/socket.io";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final List<Map<String, Object>> log = new ArrayList<>();
    private final Map<String, Map<String, Object>> queuedTasks = new LinkedHashMap<>();
    private final Map<String, Object> reports = new LinkedHashMap<>();

    @Value("${stub.accounts}")
    private String[] accounts;
    @Value("${stub.jwt.secret}")
    private String secret;
    @Value("${stub.access-token.seconds}")
    private long accessTokenSeconds;
    @Value("${stub.refresh-token.seconds}")
    private long refreshTokenSeconds;
    @Value("${stub.socket.port}")
    private int socketPort;
    @Value("${stub.client-monitor.enabled}")
    private boolean clientMonitorEnabled;
    @Value("${server.address}")
    private String address;

    private SocketIOServer socketServer;

    public static void main(String[] args) {
        SpringApplication.run(CloudStub.class, args);
    }

    @PostConstruct
    void startSocketServer() {
        Configuration configuration = new Configuration();
        configuration.setHostname(address);
        configuration.setPort(socketPort);
        configuration.setContext(SOCKET_PATH);
        configuration.getSocketConfig().setReuseAddress(true);
        configuration.setAuthorizationListener(handshake -> isValid(bearer(handshake.getSingleUrlParam("Authorization")), "access"));
        socketServer = new SocketIOServer(configuration);
        socketServer.addConnectListener(client -> record("connect", Map.of("deviceId",
                String.valueOf(client.getHandshakeData().getSingleUrlParam("deviceId")))));
        socketServer.addDisconnectListener(client -> record("disconnect", Map.of()));
        socketServer.addEventListener("client-message", String.class, (client, message, ack) ->
                record("client-message", objectMapper.readValue(message, Map.class)));
        socketServer.start();
    }

    @PreDestroy
    void stopSocketServer() {
        socketServer.stop();
    }

    // ---- registration service

    @PostMapping("/registration/app/login")
    public Map<String, String> login(@RequestBody Map<String, String> login) {
        record("login", Map.of("email", String.valueOf(login.get("email")), "companyIndex", String.valueOf(login.get("companyIndex"))));
        String account = login.get("email") + ":" + login.get("password") + ":" + login.get("companyIndex");
        if (!Arrays.asList(accounts).contains(account)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "unknown account");
        }
        return tokenPair(login.get("email"));
    }

    @PostMapping("/registration/auth/refresh")
    public Map<String, String> refresh(@RequestBody Map<String, String> body) {
        String refreshToken = body.get("refreshToken");
        if (!isValid(refreshToken, "refresh")) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
        record("refresh", Map.of());
        return tokenPair(JWT.decode(refreshToken).getSubject());
    }

    @GetMapping("/registration/auth/authenticated")
    public Map<String, String> authenticated(HttpServletRequest request) {
        return Map.of("jwt", token(authorized(request), "access", accessTokenSeconds));
    }

    // ---- websocket proxy

    @GetMapping("/websocketproxy/connections")
    public Map<String, String> connections(HttpServletRequest request) {
        authorized(request);
        return Map.of("url", "http://" + address + ":" + socketPort, "path", SOCKET_PATH);
    }

    @PostMapping({"/websocketproxy/clientMonitorSign", "/cashdesk/clientMonitorSign"})
    public void clientMonitorSign(HttpServletRequest request, @RequestBody Map<String, Object> sign) {
        authorized(request);
        record("sign " + request.getRequestURI(), sign);
    }

    // ---- cashdesk service

    @GetMapping("/cashdesk/clientMonitorConfig")
    public Map<String, Boolean> clientMonitorConfig(HttpServletRequest request) {
        authorized(request);
        return Map.of("enabled", clientMonitorEnabled);
    }

    // ---- print service

    @PostMapping("/print/printTasks/claim")
    public synchronized Map<String, Object> claim(HttpServletRequest request, @RequestBody Map<String, Object> claim) {
        authorized(request);
        queuedTasks.values().forEach(task -> task.merge("attempt", 1, (attempt, one) -> (Integer) attempt + 1));
        List<Map<String, Object>> tasks = new ArrayList<>(queuedTasks.values());
        record("claim", Map.of("activePrinters", String.valueOf(claim.get("activePrinters")),
                "tasks", tasks.stream().map(task -> task.get("printTaskId")).collect(Collectors.toList())));
        return Map.of("tasks", tasks);
    }

    @PutMapping("/print/printTasks/{printTaskId}/status")
    public synchronized void status(HttpServletRequest request, @PathVariable String printTaskId, @RequestBody Map<String, Object> report) {
        authorized(request);
        if (queuedTasks.remove(printTaskId) == null && !reports.containsKey(printTaskId)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "unknown print task");
        }
        reports.put(printTaskId, report);
        record("report " + printTaskId, report);
    }

    // ---- for the person running it

    @PostMapping("/stub/printTasks")
    public synchronized Map<String, Object> queuePrintTask(@RequestBody Map<String, Object> task) {
        String printTaskId = UUID.randomUUID().toString();
        task.put("printTaskId", printTaskId);
        task.put("attempt", 0);
        queuedTasks.put(printTaskId, task);
        emit(Map.of("type", "printer.PRINT_TASKS_QUEUED_EVENT", "data", Map.of()));
        return Map.of("printTaskId", printTaskId);
    }

    @PostMapping("/stub/emit")
    public void emit(@RequestBody Map<String, Object> message) {
        Map<String, Object> socketMessage = new LinkedHashMap<>();
        socketMessage.put("eventId", UUID.randomUUID().toString());
        socketMessage.put("traceId", UUID.randomUUID().toString());
        socketMessage.put("type", message.get("type"));
        socketMessage.put("context", "stub");
        socketMessage.put("eventTime", ZonedDateTime.now().toString());
        socketMessage.put("data", message.get("data"));
        try {
            socketServer.getBroadcastOperations().sendEvent("message", objectMapper.writeValueAsString(socketMessage));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    @GetMapping("/stub/log")
    public synchronized List<Map<String, Object>> log() {
        return new ArrayList<>(log);
    }

    // ---- tokens

    private Map<String, String> tokenPair(String login) {
        return Map.of("accessToken", token(login, "access", accessTokenSeconds),
                "refreshToken", token(login, "refresh", refreshTokenSeconds));
    }

    private String token(String login, String type, long seconds) {
        return JWT.create().withSubject(login).withClaim("typ", type).withJWTId(UUID.randomUUID().toString())
                .withExpiresAt(Instant.now().plusSeconds(seconds)).sign(Algorithm.HMAC256(secret));
    }

    private boolean isValid(String token, String type) {
        try {
            return token != null && type.equals(JWT.require(Algorithm.HMAC256(secret)).build().verify(token).getClaim("typ").asString());
        } catch (JWTVerificationException exception) {
            return false;
        }
    }

    private static String bearer(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
    }

    // the login of a valid bearer, else 401
    private String authorized(HttpServletRequest request) {
        String token = bearer(request.getHeader("Authorization"));
        if (!isValid(token, "access")) {
            record("401 " + request.getRequestURI(), Map.of());
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
        return JWT.decode(token).getSubject();
    }

    private synchronized void record(String kind, Map<?, ?> body) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("at", Instant.now().toString());
        entry.put("kind", kind);
        entry.put("body", body);
        log.add(entry);
        System.out.println("[cloud-stub] " + kind + " " + body);
    }
}
