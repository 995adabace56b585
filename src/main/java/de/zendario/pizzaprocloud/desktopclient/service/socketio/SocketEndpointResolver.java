/*
 * Asks the discovery service, authorized with the bearer token, where the socket should connect.
 * It falls back to the configured legacy URL with the fixed socket.io path when the lookup throws
 * a RestClientException or answers without both a non-blank URL and a non-blank path. The call
 * blocks on HTTP, and the result is never null.
 */
package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import de.zendario.pizzaprocloud.desktopclient.properties.UrlProperties;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketEndpoint;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
@RequiredArgsConstructor
public class SocketEndpointResolver {

    static final String SOCKET_PATH = "/websocketproxy/socket.io";

    private final UrlProperties urlProperties;
    private final RestTemplate restTemplate;

    public SocketEndpoint resolveEndpoint(final String accessToken) {
        final var headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        try {
            final var response = restTemplate.exchange(
                urlProperties.getWebsocketProxyDiscoveryUrl() + "/connections",
                HttpMethod.GET,
                new HttpEntity<>(headers),
                SocketEndpoint.class
            );
            final var endpoint = response.getBody();
            // A null body counts as malformed, just like a blank URL or path.
            if (endpoint != null && StringUtils.hasText(endpoint.getUrl()) && StringUtils.hasText(endpoint.getPath())) {
                return endpoint;
            }
            log.warn("Endpoint lookup returned a malformed answer, using the legacy endpoint");
        } catch (final RestClientException e) {
            // Only RestClientException leads to the fallback; any other exception propagates to
            // the caller.
            log.warn("Endpoint lookup failed, using the legacy endpoint: {}", e.getMessage());
        }
        return new SocketEndpoint(urlProperties.getWebsocketProxyUrl(), SOCKET_PATH);
    }

}
