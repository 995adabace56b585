/*
 * Recovers from 401 responses by refreshing the access token and retrying the request once with
 * it. Each request is executed first. A 401 outside the login and refresh endpoints is handled
 * under a lock on this instance and marked with an X-Retry header. It then either starts a refresh
 * through the registration client or queues a future that waits for a refresh already running. The
 * refreshing flag and the queue of waiting futures are shared across requests.
 */
package de.zendario.pizzaprocloud.desktopclient.service.auth.interceptor;

import de.zendario.pizzaprocloud.desktopclient.service.auth.IRegistrationAuthClient;
import de.zendario.pizzaprocloud.desktopclient.service.auth.IUserAuthSessionService;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.RefreshResponseDto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
@Slf4j
public class AuthResponseInterceptor implements ClientHttpRequestInterceptor {
    private final IUserAuthSessionService userAuthSessionService;
    private final IRegistrationAuthClient registrationAuthClient;

    /**
     * Set by the request that starts a refresh and cleared in the finally block, whether the
     * refresh succeeds or fails.
     */
    private final AtomicBoolean                             tokenIsRefreshing = new AtomicBoolean(false);
    /**
     * Futures of requests waiting on a running refresh; processQueue completes each one with the
     * new token or with the refresh error, then empties the list.
     */
    private final List<CompletableFuture<String>>           failedQueue = new ArrayList<>();

    @Override
    public ClientHttpResponse intercept(
            HttpRequest request,
            byte[] body,
            ClientHttpRequestExecution execution
    ) throws IOException {

        ClientHttpResponse response = execution.execute(request, body);

        // Nur bei 401 Unauthorized reagieren
        if (response.getStatusCode() != HttpStatus.UNAUTHORIZED) {
            return response;
        }

        // Auth-Endpoints nicht mehrfach retryen
        if (isAuthExempt(request)) {
            return response;
        }

        // The header check, the flag check, the refresh and the retry all run while this lock is
        // held, so 401s are handled one request at a time.
        synchronized (this) {
            // Wenn Retry schon passiert ist → aufhören
            if (request.getHeaders().containsKey("X-Retry")) {
                return response;
            }

            // Marks the request so that if the retry also returns 401, the check above returns
            // that response instead of refreshing again.
            request.getHeaders().add("X-Retry", "true");
            // the 401 is answered by the retry: release its connection
            response.close();

            // Wenn gerade refresht wird, Request warten lassen
            if (tokenIsRefreshing.get()) {
                return waitForRefreshAndExecuteRequest(request, body, execution);
            }

            // Wir sind der erste → Refresh starten
            tokenIsRefreshing.set(true);
            return refreshTokenAndExecuteRequest(request, body, execution);
        }
    }

    /**
     * Matches by path suffix, so a prefixed path such as /registration/auth/refresh is exempt; a
     * 401 from these endpoints is returned as is and cannot start another refresh.
     */
    private boolean isAuthExempt(HttpRequest request) {
        String path = request.getURI().getPath();
        // the services' paths carry their base path, e.g. /registration/auth/refresh
        return Stream.of(
                "/app/login", "/auth/less", "/auth/refresh"
        ).anyMatch(path::endsWith);
    }

    private ClientHttpResponse waitForRefreshAndExecuteRequest(
            HttpRequest request,
            byte[] body,
            ClientHttpRequestExecution execution
    ) throws IOException {
        CompletableFuture<String> future = new CompletableFuture<>();
        failedQueue.add(future);

        try {
            // Blocks until processQueue completes the future; a failed refresh surfaces here and
            // is rethrown wrapped in an IOException.
            String newToken = future.get();
            if (newToken != null) {
                request.getHeaders().setBearerAuth(newToken);
            }
            return execution.execute(request, body);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private ClientHttpResponse refreshTokenAndExecuteRequest(
            HttpRequest request,
            byte[] body,
            ClientHttpRequestExecution execution
    ) throws IOException {
        try {
            String refreshToken = userAuthSessionService.getUserAuthSession().getRefreshToken();

            RefreshResponseDto response = registrationAuthClient.refreshToken(refreshToken);
            String newAccessToken = response.getAccessToken();

            // Both new tokens are written into the session object that AuthRequestInterceptor
            // reads on each request.
            userAuthSessionService.getUserAuthSession().setAccessToken(newAccessToken);
            userAuthSessionService.getUserAuthSession().setRefreshToken(response.getRefreshToken());

            // direkt in Request setzen
            request.getHeaders().setBearerAuth(newAccessToken);

            // Waiting requests are released before this request's own retry runs.
            processQueue(null, newAccessToken);

            return execution.execute(request, body);

        } catch (Exception e) {
            // Waiting requests receive the same exception before it is rethrown to the caller.
            processQueue(e, null);
            log.error("Refresh error {}", e.getMessage());
            throw e;
        } finally {
            tokenIsRefreshing.set(false);
        }
    }

    private void processQueue(Exception error, String token) {
        for (CompletableFuture<String> f : failedQueue) {
            if (error != null) {
                f.completeExceptionally(error);
            } else {
                f.complete(token);
            }
        }
        failedQueue.clear();
    }
}
