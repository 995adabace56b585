/*
 * Checks whether another copy of the desktop client is already answering on a fixed local port. It
 * sends a GET to the heartbeat ping endpoint and compares the reply body with this instance's
 * current key. The public method builds an HTTP/1.1 client with a short connect timeout and hands
 * it to the package-private overload, which also takes the URI as a parameter.
 */
package de.zendario.pizzaprocloud.desktopclient.standalone;

import de.zendario.pizzaprocloud.desktopclient.DesktopClientApplication;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HeartBeatService {
    private static final URI PING_URI = URI.create("http://127.0.0.1:18080/heartbeat/ping");
    private static final Duration CONNECT_TIMEOUT = Duration.ofMillis(300);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(2);

    public static boolean detectProgram() {
        HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(CONNECT_TIMEOUT)
                .build();

        return detectProgram(PING_URI, client);
    }

    /**
     * The status code is not checked. A reply whose body equals this instance's key came from
     * itself and yields false, and any other reply yields true.
     */
    static boolean detectProgram(URI pingUri, HttpClient client) {
        HttpRequest statusRequest = HttpRequest.newBuilder(pingUri)
                .timeout(REQUEST_TIMEOUT)
                .GET()
                .build();

        HttpResponse<String> response;
        try {
            // A refused connection, a timeout or an interrupt surfaces here and is read as no
            // other instance running.
            response = client.send(statusRequest, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            return false; // probably the program isn't running
        }

        // the answer didn't come from this Desktop Client instance
        return !response.body().equals(DesktopClientApplication.getCurrentKey().toString());
    }
}
