/*
 * Owns the lifecycle of the single socket.io connection held in the session service: connecting,
 * re-authenticating after connect errors, scheduling reconnects after server-side disconnects,
 * disconnecting and shutting down. A generation counter is bumped for every new socket and every
 * disconnect. Each socket's handlers capture it, so events from replaced sockets are ignored.
 * Concurrent connectSocket calls share one pending future. Blocking HTTP work, the endpoint lookup
 * and the token refresh, runs outside the instance lock, and state is checked again once the lock
 * is taken back. Incoming messages are parsed and passed to the session service, and a
 * user-deleted message tears the connection down.
 */
package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.dto.SocketMessage;
import de.zendario.pizzaprocloud.desktopclient.exception.InvalidUserCredentialsException;
import de.zendario.pizzaprocloud.desktopclient.service.auth.IUserAuthService;
import de.zendario.pizzaprocloud.desktopclient.service.auth.IUserAuthSessionService;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.PrintQueuePollService;
import de.zendario.pizzaprocloud.desktopclient.service.sip.ISipSocketIoService;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketConnectionStatus;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketEndpoint;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketIoSession;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketStatus;
import de.zendario.pizzaprocloud.desktopclient.util.ThreadUtil;

import io.socket.client.Socket;

import java.awt.TrayIcon;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class SocketIoService implements ISocketIoService {

    private final IUserAuthService userAuthService;
    private final IUserAuthSessionService userAuthSessionService;
    private final IOClientService ioClientService;
    private final ISipSocketIoService sipSocketIoService;
    private final ObjectMapper objectMapper;
    private final TrayIcon trayIcon;
    private final ISocketIoSessionService socketIoSessionService;
    private final SocketEndpointResolver socketEndpointResolver;
    private final PrintQueuePollService printQueuePollService;

    // the io server disconnect reconnect path runs here, outside of socket.io's own event and retry handling
    private final ScheduledExecutorService reconnectExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        // A daemon thread, so a still-scheduled reconnect does not keep the JVM alive.
        final var thread = new Thread(runnable, "socket-io-reconnect");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Advanced once per scheduled server-disconnect reconnect and reset on every successful
     * connect of the current socket.
     */
    private final ReconnectBackoff reconnectBackoff;
    private final SocketWatcher socketWatcher;

    // all fields below are only accessed while holding the instance lock
    private ScheduledFuture<?> pendingReconnect;
    /**
     * Shared by all connectSocket callers until the connect succeeds or fails, or a disconnect
     * completes it with an error; null while no connect is in flight.
     */
    private @Nullable CompletableFuture<SocketConnectionStatus> pendingConnection;
    /**
     * Starts at 0, so the first socket gets generation 1; it only ever grows.
     */
    private long generation;
    /**
     * Set only by shutdown and never cleared; connect and reconnect refuse to run afterwards.
     */
    private boolean isShutdown;

    /**
     * Returns a finished future right away when shut down or when a socket is already held.
     * Otherwise it reads the token under the lock, resolves the endpoint without it, and builds
     * the socket only if nothing changed meanwhile. The future completes on the new socket's first
     * connect or connect error.
     */
    @Override
    public CompletableFuture<SocketConnectionStatus> connectSocket() {
        final SocketIoSession socketSession;
        final CompletableFuture<SocketConnectionStatus> pending;
        final String accessToken;
        synchronized (this) {
            if (isShutdown) {
                return CompletableFuture.completedFuture(SocketConnectionStatus.builder()
                    .status(SocketStatus.CONNECTION_ERROR)
                    .message("Socket service is shut down")
                    .build());
            }
            socketSession = socketIoSessionService.getSocketSession();
            // No second socket is created while one is held, whether or not it is connected at the
            // moment.
            if (socketSession.getSocket().isPresent()) {
                final var isConnected = socketSession.getSocket().get().connected();
                return CompletableFuture.completedFuture(SocketConnectionStatus.builder()
                    .status(isConnected ? SocketStatus.CONNECTED : SocketStatus.CONNECTING)
                    .message(isConnected ? "Socket already connected" : "Socket connection already in progress")
                    .build());
            }
            // avoid creating multiple sockets when connect is called while a previous connect is in progress
            if (pendingConnection != null) {
                // Every concurrent caller receives this same future instance.
                return pendingConnection;
            }
            pending = new CompletableFuture<>();
            pendingConnection = pending;
            log.info("[socket-io] Connecting socket.io ...");
            accessToken = userAuthSessionService.getUserAuthSession().getAccessToken();
        }

        // The endpoint lookup is a blocking http request, run it without holding the lock
        final var endpoint = socketEndpointResolver.resolveEndpoint(accessToken);

        synchronized (this) {
            // If a disconnect or shutdown cleared pendingConnection meanwhile, that disconnect has
            // already completed this pending future with an error.
            if (isShutdown || pendingConnection != pending || socketSession.getSocket().isPresent()) {
                // another (re)connect won or the service shut down while we were resolving the endpoint
                return pending;
            }
            // Still under the lock, so the generation bump and the session update cannot
            // interleave with a disconnect.
            connectSocketIo(accessToken, pending, socketSession, endpoint);
            return pending;
        }
    }

    /**
     * The caller must hold the instance lock, since this bumps the generation and replaces the
     * session socket. A null future marks a socket made by the re-authentication path, whose
     * connect is only logged.
     */
    private void connectSocketIo(
        final String accessToken,
        final @Nullable CompletableFuture<SocketConnectionStatus> future,
        final SocketIoSession socketSession,
        final SocketEndpoint endpoint
    ) {
        // the generation is unique for each socket instance, handlers of stale sockets bail out early
        final var socketGeneration = ++generation;
        // All three callbacks capture socketGeneration, so when they fire they can compare it with
        // the current generation.
        final var socket = ioClientService.socket(
            accessToken,
            socketGeneration,
            endpoint,
            args -> handleSocketConnected(socketGeneration, future, args),
            args -> handleSocketDisconnected(socketGeneration, args),
            (oldSocket, errArgs) -> handleSocketConnectError(socketGeneration, future, oldSocket, errArgs)
        );
        // Stored before connect(), so events fired while connecting already find the socket in the
        // session.
        socketSession.setSocket(socket);
        socket.on("message", args -> {
            // Messages from a replaced socket are dropped; for the current one, args[0] is turned
            // into text and parsed.
            if (isCurrentGeneration(socketGeneration)) {
                handleServerMessage(socketGeneration, String.valueOf(args[0]));
            }
        });
        socket.on("client-message", args -> log.info("CLIENT-MESSAGE EVENT: {}", Arrays.toString(args)));
        // Returns without waiting; the outcome arrives through the handlers registered above.
        socket.connect();
    }

    /**
     * Also runs on later socket.io reconnects of the same socket, where the captured future is
     * already complete or null.
     */
    private void handleSocketConnected(
        final long socketGeneration,
        final @Nullable CompletableFuture<SocketConnectionStatus> future,
        final Object[] args
    ) {
        synchronized (this) {
            if (socketGeneration != generation) {
                return; // event of an already replaced socket, ignore
            }
            // A successful connect makes any scheduled manual reconnect unnecessary and starts the
            // backoff again at 5 seconds.
            cancelPendingReconnect();
            reconnectBackoff.reset();
        }
        clearPendingConnectionIfMatches(future);
        log.info("EVENT_CONNECT: " + Arrays.toString(args));
        // Checked again because the lock was released above, and a disconnect may have moved the
        // generation on in between.
        if (isCurrentGeneration(socketGeneration)) {
            trayIcon.displayMessage("Desktop Client", "Connection complete", TrayIcon.MessageType.INFO);
        }
        if (isCurrentGeneration(socketGeneration)) {
            // after (re)connecting, request the full printer list and an immediate poll
            printQueuePollService.forceFullPrinterListOnNextPoll();
            printQueuePollService.pollSoon();
        }
        // Runs on its own thread so the one-second wait does not block the event callback; the SIP
        // config request goes out only if the socket is still current and connected after the
        // wait.
        new Thread(() -> {
            ThreadUtil.sleep(1000);
            if (isCurrentGeneration(socketGeneration)) {
                socketIoSessionService.getSocketSession().getSocket().filter(Socket::connected).ifPresent(sck -> {
                    sipSocketIoService.sendConfigRequest();
                });
            }
        }).start();
        if (future == null) {
            log.info("[socket-io] Socket re-connection success");
        } else {
            log.info("[socket-io] Socket connection success");
            // Completing an already completed future, as on later reconnects of the same socket,
            // has no effect.
            future.complete(SocketConnectionStatus.builder()
                .status(SocketStatus.CONNECTED)
                .message("success")
                .build());
        }
    }

    private void handleSocketDisconnected(final long socketGeneration, final Object[] args) {
        if (!isCurrentGeneration(socketGeneration)) {
            return;
        }
        log.info("EVENT_DISCONNECT: " + Arrays.toString(args));
        if (isCurrentGeneration(socketGeneration)) {
            trayIcon.displayMessage("Desktop Client", "Disconnected", TrayIcon.MessageType.WARNING);
        }
        // Only the current socket reaches this point; scheduleReconnect checks the generation
        // again under the lock.
        scheduleReconnect(socketGeneration, args);
    }

    // a server initiated disconnect is not reconnected by socket.io, schedule it manually
    private synchronized void scheduleReconnect(final long socketGeneration, final Object[] args) {
        // Example: the reason "io server disconnect", with nothing pending, schedules one
        // reconnect. Any other reason, such as "transport close", is left to socket.io's own
        // reconnection. A second server disconnect while one reconnect is pending is ignored.
        if (
            socketGeneration != generation
                || args.length <= 0
                || !"io server disconnect".equals(args[0])
                || pendingReconnect != null
        ) {
            return;
        }
        // Delays run about 5, 10, 20 seconds and so on up to 120, each varied by up to 30%, until
        // a connect resets them.
        final var delay = reconnectBackoff.nextDelayMillis();
        log.info("[socket-io] Server disconnect; reconnect scheduled in {} ms", delay);
        pendingReconnect = reconnectExecutor.schedule(
            () -> {
                synchronized (this) {
                    if (socketGeneration != generation) {
                        return; // socket got disconnected or replaced meanwhile
                    }
                    // Cleared before connecting so a later server disconnect can schedule again; a
                    // socket that is already connected is left alone.
                    pendingReconnect = null;
                    socketIoSessionService.getSocketSession().getSocket()
                        .filter(sck -> !sck.connected())
                        .ifPresent(Socket::connect);
                }
            },
            delay,
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * The caller must hold the lock. cancel(false) does not interrupt a task that is already
     * running; such a task waits for the same lock and then checks the generation and the
     * connected state.
     */
    private void cancelPendingReconnect() {
        if (pendingReconnect != null) {
            pendingReconnect.cancel(false);
            pendingReconnect = null;
        }
    }

    /**
     * Compares by identity, so a handler of an older attempt never clears a newer connect's
     * future.
     */
    private synchronized void clearPendingConnectionIfMatches(
        final @Nullable CompletableFuture<SocketConnectionStatus> future
    ) {
        if (future != null && pendingConnection == future) {
            pendingConnection = null;
        }
    }

    /**
     * On a connect error of the current socket, fails the caller's future. If the stored token has
     * expired, it fetches a new token and its endpoint outside the lock, then replaces the socket
     * with one carrying the new token, unless the generation moved on meanwhile. Without an
     * expired token, the error is only logged and the old socket stays in place.
     */
    private void handleSocketConnectError(
        final long socketGeneration,
        final @Nullable CompletableFuture<SocketConnectionStatus> future,
        final Socket oldSocket,
        final Object[] errArgs
    ) {
        if (!isCurrentGeneration(socketGeneration)) {
            return; // event of an already replaced socket, ignore
        }
        try {
            trayIcon.displayMessage("Desktop Client", "Connection error", TrayIcon.MessageType.ERROR);
            // Later errors of the same socket complete an already finished future, which has no
            // effect.
            if (future != null) {
                clearPendingConnectionIfMatches(future);
                future.complete(SocketConnectionStatus.builder()
                    .status(SocketStatus.CONNECTION_ERROR)
                    .message("Socket connection failed")
                    .build());
            }
            if (userAuthSessionService.getUserAuthSession().tokenIsExpired()) {
                try {
                    final String newAccessToken = userAuthService.getUserAccessToken();
                    log.info("[socket-io] Socket re-authentication success");
                    final var endpoint = socketEndpointResolver.resolveEndpoint(newAccessToken);
                    synchronized (this) {
                        if (socketGeneration != generation) {
                            return; // socket got disconnected or replaced while the new token was fetched
                        }
                        // invalidate the old socket's handlers before it is disconnected
                        generation++;
                        cancelPendingReconnect();
                        try {
                            // The old socket's handlers in this class now see a stale generation,
                            // so its disconnect neither shows a message nor schedules a reconnect.
                            oldSocket.disconnect();
                        } catch (final Exception err) {
                            log.info("[socket-io] Socket disconnect caught: ", err);
                        }
                        final var socketSession = socketIoSessionService.getSocketSession();
                        // Passing null marks this as a re-authentication reconnect: success is
                        // only logged, and there is no caller future.
                        connectSocketIo(newAccessToken, null, socketSession, endpoint);
                    }
                } catch (final InvalidUserCredentialsException e) {
                    log.error("[socket-io] Invalid socket auth credentials, check login/password");
                    // Passing the generation makes this do nothing if the socket was replaced in
                    // the meantime.
                    disconnectSocket(socketGeneration);
                } catch (final Exception err) {
                    // Any other failure is only logged; the old socket stays in the session.
                    log.info("[socket-io] Socket re-authentication failed: ", err);
                }
            } else {
                log.warn("EVENT_CONNECT_ERROR: {}", Arrays.toString(errArgs));
            }
        } catch (Exception e) {
            log.error("Unexpected exception", e);
        }
    }

    /**
     * Synchronized so that readers on event and helper threads see generation values written under
     * the lock by other threads.
     */
    private synchronized boolean isCurrentGeneration(final long socketGeneration) {
        return socketGeneration == generation;
    }

    @Override
    public void disconnectSocket() {
        // Null skips the generation check, so whatever socket is held is torn down.
        disconnectSocket(null);
    }

    // tears down the current socket and opens a fresh one right away
    @Override
    public void reconnectSocket() {
        // The shutdown check and the teardown happen together under the lock; connectSocket below
        // may still lose to a concurrent connect, which it detects itself.
        synchronized (this) {
            if (isShutdown || socketIoSessionService.getSocketSession().getSocket().isEmpty()) {
                log.info("[socket-io] Nothing to recreate, the client holds no socket");
                return;
            }
            disconnectSocket(null);
        }
        // connectSocket runs its blocking endpoint lookup without the lock
        connectSocket();
    }

    /**
     * Under the lock it bumps the generation, cancels a scheduled reconnect, empties the session
     * and takes the pending future. Outside the lock it releases the watcher state, fails that
     * future and disconnects the old socket. Example: at generation 3 the socket's handlers hold
     * 3; after the bump to 4, its disconnect event is stale, so no tray message or reconnect
     * follows.
     */
    private void disconnectSocket(final @Nullable Long expectedGeneration) {
        final long releasedGeneration;
        final Socket previous;
        final CompletableFuture<SocketConnectionStatus> connection;
        synchronized (this) {
            if (expectedGeneration != null && expectedGeneration != generation) {
                return; // the socket this disconnect was meant for has already been replaced
            }
            // invalidates stale event handlers of the socket that is going down
            releasedGeneration = ++generation;
            cancelPendingReconnect();
            final var socketSession = socketIoSessionService.getSocketSession();
            previous = socketSession.getSocket().orElse(null);
            socketSession.setSocket(null);
            connection = pendingConnection;
            pendingConnection = null;
        }
        // let the watcher drop its state for the released generation
        socketWatcher.releaseConnection(releasedGeneration);
        // complete a still pending connect attempt
        if (connection != null) {
            connection.complete(SocketConnectionStatus.builder()
                .status(SocketStatus.CONNECTION_ERROR)
                .message("Socket disconnected")
                .build());
        }
        if (previous != null) {
            log.info("Called socket.io disconnect");
            // Runs outside the lock, after the session no longer points at this socket.
            previous.disconnect();
        }
    }

    /**
     * Marks the service shut down first, so connect and reconnect calls racing with shutdown
     * return without creating a socket. Then it tears down the socket and stops the reconnect
     * thread, dropping any reconnect still scheduled.
     */
    @PreDestroy
    public void shutdown() {
        synchronized (this) {
            isShutdown = true;
        }
        disconnectSocket();
        reconnectExecutor.shutdownNow();
    }

    @Override
    public void handleServerMessage(final String message) {
        // A message passed in from outside a socket handler is tied to the current generation, so
        // a user-deleted message disconnects whatever socket is current at that moment.
        final long socketGeneration;
        synchronized (this) {
            socketGeneration = generation;
        }
        handleServerMessage(socketGeneration, message);
    }

    /**
     * JSON parse failures are rethrown unchecked to the caller. The session service sees every
     * message, the user-deleted one included, before any disconnect happens.
     */
    @SneakyThrows(JsonProcessingException.class)
    private void handleServerMessage(final long socketGeneration, final String message) {
        final var event = objectMapper.readValue(message, SocketMessage.class);
        socketIoSessionService.handleServerMessage(event);
        if ("registration.DESKTOP_USER_DELETED".equals(event.getType())) {
            log.info("MESSAGE EVENT: {} {}", event.getType(), event.getData());
            // Guarded by the generation, so a message from an already replaced socket does not
            // close the new one.
            disconnectSocket(socketGeneration);
        }
    }

}
