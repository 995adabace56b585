/*
 * Produces reconnect delays that double from 5 seconds up to a 120-second cap, each spread
 * randomly by up to 30% either way; reset() starts again at 5 seconds. Both methods are
 * synchronized, so the base delay is read and updated in one step.
 */
package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import java.util.concurrent.ThreadLocalRandom;

import org.springframework.stereotype.Component;

@Component
class ReconnectBackoff {

    static final long INITIAL_DELAY_MILLIS = 5_000L;
    static final long MAX_DELAY_MILLIS = 120_000L;
    static final double JITTER_RATIO = 0.3D;

    private long baseDelayMillis = INITIAL_DELAY_MILLIS;

    synchronized long nextDelayMillis() {
        final var delayMillis = baseDelayMillis;
        baseDelayMillis = Math.min(baseDelayMillis * 2, MAX_DELAY_MILLIS);
        final var jitterMillis = (long) (delayMillis * JITTER_RATIO);
        // Example: the first call has delay 5000 and jitter 1500 and returns 3500 to 6500
        // inclusive, since the upper bound is exclusive; the base becomes 10000.
        return ThreadLocalRandom.current().nextLong(delayMillis - jitterMillis, delayMillis + jitterMillis + 1L);
    }

    synchronized void reset() {
        baseDelayMillis = INITIAL_DELAY_MILLIS;
    }

}
