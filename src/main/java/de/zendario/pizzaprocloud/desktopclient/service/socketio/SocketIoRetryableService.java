/*
 * Logs in and starts the socket connection, retried by Spring Retry on any thrown exception for up
 * to 180 attempts. Delays grow from 2 seconds by 1.5 each time (2, 3, 4.5, 6.75 seconds) and stay
 * at the 10-second cap after that. The static breakRetry flag, checked at the start of each
 * attempt, ends the loop by returning normally. Invalid credentials end it the same way, because
 * they are caught.
 */
package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import de.zendario.pizzaprocloud.desktopclient.exception.InvalidUserCredentialsException;
import de.zendario.pizzaprocloud.desktopclient.service.auth.IUserAuthService;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class SocketIoRetryableService {

    public static AtomicBoolean breakRetry = new AtomicBoolean(false);

    private final IUserAuthService userAuthService;
    private final ISocketIoService socketIoService;

    @Retryable(
        value = {Exception.class},
        maxAttempts = 180,
        backoff = @Backoff(delay = 2000, multiplier = 1.5, maxDelay = 10000)
    )
    public void connectSocketRetryable(final String companyIndex, final String login, final String password) {

        if (breakRetry.get()) {
            log.info("Break connect socket retryable companyIndex={} login={}", companyIndex, login);
            return;
        }

        log.info("Trying to connect socket retryable companyIndex={} login={}", companyIndex, login);

        try {
            // Only exceptions thrown here trigger a retry; a failed connection reported through
            // the returned future does not, since the future is not awaited.
            userAuthService.loginUser(login, password, companyIndex);
            socketIoService.connectSocket();
        } catch (final InvalidUserCredentialsException ignore) {
            // stop retrying
            log.warn("Invalid credentials for user, retry stropped");
        }

    }

}
