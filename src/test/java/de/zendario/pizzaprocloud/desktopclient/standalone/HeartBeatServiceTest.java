package de.zendario.pizzaprocloud.desktopclient.standalone;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.TrayIcon;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;

/**
 * A random port lets the test ping this application's own heartbeat endpoint.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class HeartBeatServiceTest {

    @MockBean
    private TrayIcon trayIcon;

    @LocalServerPort
    private int port;

    private final HttpClient client = HttpClient.newHttpClient();

    @Test
    void ownInstanceIsNotAnotherProgram() {
        // Reaching this instance's own heartbeat must not count as another program.
        assertThat(HeartBeatService.detectProgram(URI.create("http://127.0.0.1:" + port + "/heartbeat/ping"), client)).isFalse();
    }

    @Test
    void anotherInstanceIsDetectedAndNoAnswerIsNot() throws IOException {
        // Port 0 lets the system choose a free port.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/heartbeat/ping", exchange -> {
            // A key other than this instance's makes detectProgram report another program.
            byte[] key = "another-key".getBytes();
            exchange.sendResponseHeaders(200, key.length);
            exchange.getResponseBody().write(key);
            exchange.close();
        });
        other.start();
        URI ping = URI.create("http://127.0.0.1:" + other.getAddress().getPort() + "/heartbeat/ping");
        try {
            assertThat(HeartBeatService.detectProgram(ping, client)).isTrue();
        } finally {
            // Stopped even if the assertion fails, so the port is freed.
            other.stop(0);
        }
        // Once the server is stopped nothing answers, and that must give false rather than an
        // exception.
        assertThat(HeartBeatService.detectProgram(ping, client)).isFalse();
    }
}
