/*
 * Builds a socket.io client socket for one endpoint and access token, set up for websocket-only
 * transport and automatic reconnection with no practical limit. The socket's connect and
 * disconnect events, and the manager's ping, pong and reconnect events, are stamped with the
 * current time and reported to SocketWatcher under the caller's generation number. For connect and
 * disconnect, the watcher is told first and the caller's callback runs after. The returned socket
 * is not yet connected: the caller registers any further listeners and calls connect() itself. A
 * malformed endpoint URL surfaces as an unchecked URISyntaxException.
 */
package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketEndpoint;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.function.BiConsumer;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IOClientService {

    private final LocalProperties localProperties;
    private final SocketWatcher socketWatcher;

    @SneakyThrows(URISyntaxException.class)
    public Socket socket(
        final String accessToken,
        final long socketGeneration,
        final SocketEndpoint endpoint,
        final Emitter.Listener handleConnected,
        final Emitter.Listener handleDisconnected,
        final BiConsumer<Socket, Object[]> handleConnectError
    ) {
        IO.Options options = new IO.Options();
        // The access token and the device identifiers go into the handshake URL's query once, when
        // the socket is created, so a changed token needs a new socket.
        options.query =
            "Authorization=Bearer " + accessToken +
                "&deviceId=" + localProperties.getDeviceId() +
                "&deviceStartupId=" + localProperties.getDeviceStartupId() +
                "&EIO=3" +
                "&transport=websocket";
        options.transports = new String[]{ "websocket" };
        options.path = endpoint.getPath();
        options.port = 80;
        // socket.io retries without a practical limit, waiting from 1 second up to at most 5
        // seconds between tries; it does not cover a server-initiated disconnect, which the caller
        // handles itself.
        options.reconnection = true;
        options.reconnectionAttempts = Integer.MAX_VALUE;
        options.reconnectionDelay = 1_000L;
        options.reconnectionDelayMax = 5_000L;
        final Socket socket = IO.socket(endpoint.getUrl(), options);
        // The watcher is updated before the caller's handler, so its timestamps reflect the event
        // even if the handler throws.
        socket.on(Socket.EVENT_CONNECT, args -> {
            socketWatcher.onConnected(socketGeneration, System.currentTimeMillis());
            handleConnected.call(args);
        });
        socket.on(Socket.EVENT_DISCONNECT, args -> {
            socketWatcher.onDisconnected(socketGeneration, System.currentTimeMillis());
            handleDisconnected.call(args);
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> handleConnectError.accept(socket, args));
        // These manager events reach only the watcher, never the caller: pong and the reconnect
        // attempts use their own watcher methods, and the rest count as general activity.
        socket.io().on("pong", args -> socketWatcher.onPong(socketGeneration, System.currentTimeMillis()));
        socket.io().on("ping", args -> socketWatcher.onManagerActivity(socketGeneration, System.currentTimeMillis()));
        socket.io().on("reconnect", args -> socketWatcher.onManagerActivity(socketGeneration, System.currentTimeMillis()));
        socket.io().on("reconnect_error", args -> socketWatcher.onManagerActivity(socketGeneration, System.currentTimeMillis()));
        socket.io().on("reconnect_failed", args -> socketWatcher.onManagerActivity(socketGeneration, System.currentTimeMillis()));
        socket.io().on("reconnect_attempt", args -> socketWatcher.onReconnectAttempt(socketGeneration, System.currentTimeMillis()));
        socket.io().on("reconnecting", args -> socketWatcher.onReconnectAttempt(socketGeneration, System.currentTimeMillis()));
        // Guarding starts before the caller connects the socket and is keyed by the same
        // generation as the listeners above.
        socketWatcher.guardConnection(socketGeneration);
        return socket;
    }

}
