package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ReconnectBackoffTest {

    @Test
    void delaysDoubleWithJitterUpToTheMaximumAndResetToTheStart() {
        ReconnectBackoff backoff = new ReconnectBackoff();
        // Expects 5 s ±30 %, then 10 s ±30 %: each delay doubles and carries up to 30 % jitter.
        assertThat(backoff.nextDelayMillis()).isBetween(3_500L, 6_500L);
        assertThat(backoff.nextDelayMillis()).isBetween(7_000L, 13_000L);
        for (int i = 0; i < 10; i++) {
            backoff.nextDelayMillis();
        }
        // Twelve doublings would far exceed this range, so the thirteenth delay pins the cap at
        // 120 s ±30 %.
        assertThat(backoff.nextDelayMillis()).isBetween(84_000L, 156_000L);
        backoff.reset();
        assertThat(backoff.nextDelayMillis()).isBetween(3_500L, 6_500L);
    }
}
