/*
 * Makes the client monitor's HTTP calls. One GET reads the monitor config as JSON, and one POST
 * sends a sign payload to a URL the caller chooses. Each request carries the bearer token and the
 * app version as User-Agent, and each call builds its own HTTP/2 client.
 */
package de.zendario.pizzaprocloud.desktopclient.service.clientMonitor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.dto.clientMonitor.ClientMonitorSignDto;
import de.zendario.pizzaprocloud.desktopclient.properties.UrlProperties;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Slf4j
@Service
public class ClientMonitorRestService {

    private final UrlProperties urlProperties;
    private final ObjectMapper objectMapper;

    /**
     * Spring fills this from app.version, and every request sends it as the User-Agent header.
     */
    @Value("${app.version}")
    private String serverVersion;

    /**
     * Lombok rethrows these checked exceptions without declaring them, so a failed request or
     * unreadable JSON reaches the caller unchanged.
     */
    @SneakyThrows({JsonProcessingException.class, IOException.class, InterruptedException.class})
    public ClientMonitorConfigDto getClientMonitorConfig(String accessToken) {
        String url = urlProperties.getCashdeskServiceUrl() + "/clientMonitorConfig";

        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .setHeader("Content-Type", "application/json; charset=UTF-8")
                .setHeader("User-Agent", serverVersion)
                .setHeader("Authorization", "Bearer " + accessToken)
                .GET()
                .build();

        log.debug("Get client monitor config for {}", url);

        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
        String responseBody = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
        // The JSON body is mapped onto the DTO; for example, a body of {"enabled":true} makes
        // isEnabled() return true.
        return objectMapper.readValue(responseBody, ClientMonitorConfigDto.class);
    }

    /**
     * Posts the device id and a prefixed UUID as JSON to the URL passed in, so one method serves
     * several endpoints.
     */
    @SneakyThrows({JsonProcessingException.class, IOException.class, InterruptedException.class})
    public void sendAuthUuid(String authUuid, String deviceId, String accessToken, String url) {
        ClientMonitorSignDto clientMonitorSignDto = ClientMonitorSignDto.builder()
                .authUuid("authUuid:" + authUuid)
                .desktopDeviceId(deviceId)
                .build();

        String requestBody = objectMapper.writeValueAsString(clientMonitorSignDto);

        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .setHeader("Content-Type", "application/json; charset=UTF-8")
                .setHeader("User-Agent", serverVersion)
                .setHeader("Authorization", "Bearer " + accessToken)
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
                .build();

        log.debug("Send auth uuid for {}", url);

        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // A reply outside 2xx is only logged as a warning. The method still returns normally, so
        // callers carry on even when the sign was refused.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            log.warn("Client monitor sign rejected by {} with status {}", url, response.statusCode());
        }
    }
}
