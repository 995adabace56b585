/*
 * Adds the session's current access token as a Bearer Authorization header to each outgoing
 * RestTemplate request, logs the call, and passes the request on otherwise unchanged.
 */
package de.zendario.pizzaprocloud.desktopclient.service.auth.interceptor;

import de.zendario.pizzaprocloud.desktopclient.service.auth.IUserAuthSessionService;

import java.io.IOException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
@Slf4j
public class AuthRequestInterceptor implements ClientHttpRequestInterceptor {
    private final IUserAuthSessionService userAuthSessionService;

    @Override
    public ClientHttpResponse intercept(
            HttpRequest request,
            byte[] body,
            ClientHttpRequestExecution execution
    ) throws IOException {

        // The token is read again on every request, so a token that was replaced in the session,
        // for instance by a refresh, applies to the next call.
        String token = userAuthSessionService.getUserAuthSession().getAccessToken();

        if (token != null) {
            request.getHeaders().setBearerAuth(token);
        }

        // The log records only whether a token exists, never its value.
        log.info(
                "[RestTemplate Request] {} {} | token: {}",
                request.getMethod(),
                request.getURI(),
                token != null ? "present" : "missing"
        );

        return execution.execute(request, body);
    }
}
