package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SocketWatcherTest {

    private final ISocketIoService socketIoService = mock(ISocketIoService.class);
    private final SocketWatcher watcher = new SocketWatcher(socketIoService, new ReconnectBackoff());
    /**
     * Every hook and tick gets its time explicitly, as an offset from this instant.
     */
    private final long start = System.currentTimeMillis();

    @AfterEach
    void stop() {
        watcher.stop();
    }

    @Test
    void aConnectedSocketWithoutPongFor60SecondsIsRecreatedOnceWithinTheLock() {
        watcher.guardConnection(1);
        watcher.onConnected(1, start);
        watcher.onPong(1, start + 30_000);

        // 59 s after the last pong nothing happens; at 60 s the socket is recreated.
        watcher.tick(start + 89_000);
        verify(socketIoService, never()).reconnectSocket();
        watcher.tick(start + 90_000);
        watcher.tick(start + 100_000); // inside the 20 s lock after a recreation
        verify(socketIoService, times(1)).reconnectSocket();
        // 110 s is 20 s after the recreation at 90 s, so the lock has ended and the still
        // pong-less socket is recreated again.
        watcher.tick(start + 110_000);
        verify(socketIoService, times(2)).reconnectSocket();
    }

    @Test
    void aDisconnectedSocketWaits10SecondsIdleOr30SecondsAfterReconnectAttempts() {
        watcher.guardConnection(1);
        watcher.onDisconnected(1, start);
        watcher.onReconnectAttempt(1, start + 1_000);

        // 20 s after the disconnect would pass the 10 s idle wait, but the attempt at +1 s moves
        // the limit to +31 s.
        watcher.tick(start + 20_000);
        verify(socketIoService, never()).reconnectSocket();
        watcher.tick(start + 31_000);
        verify(socketIoService).reconnectSocket();

        watcher.guardConnection(2);
        watcher.onDisconnected(2, start + 60_000);
        // Without reconnect attempts, 10 s after the disconnect is enough.
        watcher.tick(start + 70_000);
        verify(socketIoService, times(2)).reconnectSocket();
    }

    @Test
    void olderGenerationsAndReleasedConnectionsAreIgnored() {
        watcher.guardConnection(2);
        watcher.onConnected(2, start);
        watcher.onPong(1, start + 50_000); // a stale socket's pong does not count
        // 60 s after connecting, with no pong from generation 2, the socket is recreated.
        watcher.tick(start + 60_000);
        verify(socketIoService).reconnectSocket();

        // Hooks of the released generation 3 must not start a reconnect.
        watcher.releaseConnection(3);
        watcher.guardConnection(2);
        watcher.onDisconnected(3, start + 100_000); // a late hook of the released generation
        watcher.tick(start + 200_000);
        verify(socketIoService, times(1)).reconnectSocket();
    }
}
