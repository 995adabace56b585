package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Watchdog for the Socket.IO connection.
 * <p>
 * Two failure modes are covered:
 * - a connected socket that receives no pong for PONG_SILENCE_THRESHOLD_MS is treated as dead
 * and recreated completely.
 * - a disconnected socket whose manager shows no activity for MANAGER_SILENCE_THRESHOLD_MS
 * (after reconnect attempts) or IDLE_MANAGER_THRESHOLD_MS (without any attempt yet) is
 * recreated completely as well.
 * <p>
 * Every full recreation is spaced out by the back-off of ReconnectBackoff and followed by a lock
 * of RECREATE_LOCK_TTL_MS before the watchdog evaluates again. The check runs every TICK_MS on
 * its own daemon thread.
 * <p>
 * The ISocketIoService is injected lazily; it is only used when the tick decides to recreate the
 * connection, and the tick stays silent while guarding == false.
 */
@Service
@Slf4j
public class SocketWatcher {

    private static final long TICK_MS = 5_000;
    private static final long PONG_SILENCE_THRESHOLD_MS = 60_000;
    private static final long MANAGER_SILENCE_THRESHOLD_MS = 30_000;
    private static final long IDLE_MANAGER_THRESHOLD_MS = 10_000;
    // Minimum time after a recreation before the watchdog evaluates again.
    private static final long RECREATE_LOCK_TTL_MS = 20_000;

    private final ISocketIoService socketIoService;
    private final ReconnectBackoff reconnectBackoff;
    /**
     * A single daemon thread keeps ticks from ever overlapping and does not keep the JVM alive on
     * shutdown.
     */
    private final ScheduledExecutorService watcherExecutor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "socket-io-watcher");
        thread.setDaemon(true);
        return thread;
    });

    private volatile boolean started;
    private volatile boolean stopped;
    private volatile boolean connected;
    private volatile boolean guarding;
    // Highest connection generation seen by a hook, guard or release: calls for an older
    // generation are dropped once a newer one has been recorded, and calls for it once released.
    private volatile long guardedConnection;
    private volatile long lastPongAt;
    private volatile long lastManagerActivityAt;
    private volatile int managerAttempts;
    private volatile long recreateLockUntil;
    private volatile long nextRecreateAllowedAt;

    @Autowired
    public SocketWatcher(@Lazy ISocketIoService socketIoService, ReconnectBackoff reconnectBackoff) {
        this.socketIoService = socketIoService;
        this.reconnectBackoff = reconnectBackoff;
    }

    /**
     * Starts watching the given connection generation, unless a newer one is already recorded.
     * Resets the silence windows to the current time and starts the scheduler if needed.
     */
    public synchronized void guardConnection(long connectionGeneration) {
        if (acceptFromConnection(connectionGeneration)) {
            long now = System.currentTimeMillis();
            // The watch starts as disconnected. If no onConnected arrives, the 10 s idle window
            // applies: guarded at t=0, the first tick at or after 10 000 ms recreates.
            connected = false;
            managerAttempts = 0;
            lastPongAt = now;
            lastManagerActivityAt = now;
            start();
        }
    }

    /**
     * Stands the watch down for the given connection generation. A release of a generation older
     * than the one currently recorded is ignored.
     */
    public synchronized void releaseConnection(long connectionGeneration) {
        // Using >= means releasing the current generation also blocks its later hooks in
        // acceptFromConnection. Only a strictly newer generation re-arms the watch.
        if (connectionGeneration >= guardedConnection) {
            guardedConnection = connectionGeneration; // this and older generations are ignored from now on
            guarding = false;
            connected = false;
            log.info("[socket-io] Connection watchdog stood down, the client holds no socket");
        }
    }

    public synchronized void start() {
        // started is never reset, and the executor is shut down on stop. After stop, the scheduler
        // cannot run again.
        if (started || stopped) {
            return;
        }
        started = true;
        // With a fixed delay, each run begins 5 s after the previous one ends. Detection is late
        // by up to one tick, e.g. pong silence is acted on between 60 and about 65 s.
        watcherExecutor.scheduleWithFixedDelay(() -> tick(System.currentTimeMillis()),
                TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        log.info("[socket-io] Connection watchdog started");
    }

    @PreDestroy
    public synchronized void stop() {
        stopped = true;
        watcherExecutor.shutdownNow();
    }

    /**
     * Rebases the pong and manager silence windows for a fresh connection, clears the reconnect
     * attempt counter and allows the next recreation without waiting for the back-off.
     */
    public void onConnected(long connectionGeneration, long now) {
        if (acceptFromConnection(connectionGeneration)) {
            connected = true;
            lastPongAt = now;
            lastManagerActivityAt = now;
            managerAttempts = 0;
            // Only the back-off wait is dropped here. recreateLockUntil still holds if a
            // recreation happened less than 20 s ago.
            nextRecreateAllowedAt = 0;
        }
    }

    public void onDisconnected(long connectionGeneration, long now) {
        if (acceptFromConnection(connectionGeneration)) {
            connected = false;
            // The manager silence window is measured from the disconnect.
            lastManagerActivityAt = now;
        }
    }

    public void onPong(long connectionGeneration, long now) {
        if (acceptFromConnection(connectionGeneration)) {
            lastPongAt = now;
        }
    }

    public void onManagerActivity(long connectionGeneration, long now) {
        if (acceptFromConnection(connectionGeneration)) {
            lastManagerActivityAt = now;
        }
    }

    public void onReconnectAttempt(long connectionGeneration, long now) {
        if (acceptFromConnection(connectionGeneration)) {
            lastManagerActivityAt = now;
            // Any attempt switches the disconnected window from 10 s to 30 s until the next
            // connect or guard.
            managerAttempts++;
        }
    }

    /**
     * Rejects generations older than the recorded one, and the recorded one once it is released;
     * otherwise records the generation and turns guarding on.
     */
    private synchronized boolean acceptFromConnection(long connectionGeneration) {
        // Equal generations are accepted only while guarding. This lets every hook of the live
        // connection through, while a released one stays silent.
        if (connectionGeneration < guardedConnection || (connectionGeneration == guardedConnection && !guarding)) {
            return false;
        }
        guardedConnection = connectionGeneration;
        guarding = true;
        return true;
    }

    /**
     * Periodic check. Catches its own exceptions: an exception escaping a scheduled task silently
     * cancels all future runs.
     */
    public void tick(long now) {
        try {
            if (isSilentlyDead(now)) {
                recreate(now);
            }
        } catch (Exception exception) {
            log.error("[socket-io] Connection watchdog tick failed, the watchdog stays scheduled", exception);
        }
    }

    private boolean isSilentlyDead(long now) {
        // Nothing is evaluated inside the lock or back-off window, so a recreation waits for the
        // later of the two times.
        if (stopped || !guarding || now < recreateLockUntil || now < nextRecreateAllowedAt) {
            return false;
        }
        if (connected) {
            // Connected, but no pong for too long.
            return now - lastPongAt >= PONG_SILENCE_THRESHOLD_MS;
        }
        // After reconnect attempts the longer window applies, without any attempt the shorter one.
        long threshold = managerAttempts > 0 ? MANAGER_SILENCE_THRESHOLD_MS : IDLE_MANAGER_THRESHOLD_MS;
        // Example: a disconnect at t=0 with no attempt is dead from t=10 000. After an attempt at
        // t=25 000, it is dead from t=55 000.
        return now - lastManagerActivityAt >= threshold;
    }

    private void recreate(long now) {
        long nextDelay = reconnectBackoff.nextDelayMillis();
        // Both windows are set before reconnectSocket runs. If that call throws, tick logs the
        // exception and the next try still waits for them.
        recreateLockUntil = now + RECREATE_LOCK_TTL_MS;
        nextRecreateAllowedAt = now + nextDelay;
        log.warn("[socket-io] Connection silent for too long (connected={}, pong {} ms ago, "
                        + "manager {} ms ago after {} attempts), recreating it; next attempt not before {} ms",
                connected, now - lastPongAt, now - lastManagerActivityAt, managerAttempts, nextDelay);
        // This runs on the watcher thread and blocks further ticks until it returns.
        socketIoService.reconnectSocket();
    }
}
