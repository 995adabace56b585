package de.zendario.pizzaprocloud.desktopclient.service.clientMonitor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.CloudFake;
import de.zendario.pizzaprocloud.desktopclient.properties.FileReaderService;
import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.properties.UrlProperties;
import de.zendario.pizzaprocloud.desktopclient.service.auth.IRegistrationAuthClient;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.AuthDto;
import de.zendario.pizzaprocloud.desktopclient.service.browser.BrowserService;
import de.zendario.pizzaprocloud.desktopclient.service.browser.RuntimeService;
import de.zendario.pizzaprocloud.desktopclient.service.mode.DesktopMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

class ClientMonitorServiceTest {

    /**
     * JUnit makes a new instance per test, so each test gets a fresh fake with empty requests.
     * stopCloud stops it.
     */
    private final CloudFake cloud = new CloudFake();
    private final RuntimeService runtimeService = mock(RuntimeService.class);
    private final IRegistrationAuthClient registrationAuthClient = mock(IRegistrationAuthClient.class);
    private final LocalProperties localProperties = new LocalProperties(new FileReaderService());
    private final ClientMonitorService service;

    ClientMonitorServiceTest() throws Exception {
        UrlProperties urls = new UrlProperties();
        urls.setCloudUrl(cloud.url());
        ClientMonitorRestService rest = new ClientMonitorRestService(urls, new ObjectMapper());
        // Without a Spring context the version is set by reflection.
        ReflectionTestUtils.setField(rest, "serverVersion", "1.0.0");
        service = new ClientMonitorService(localProperties, registrationAuthClient, rest, urls,
                new BrowserService(localProperties, urls, runtimeService));
        localProperties.setDeviceId("dev-1");
        // A 60-second token signed like the fake's, so authenticated calls pass.
        when(registrationAuthClient.loginUser(any(), any(), any())).thenReturn(new AuthDto(CloudFake.token(60), "refresh"));
    }

    @AfterEach
    void stopCloud() {
        cloud.stop();
    }

    @Test
    void anEnabledMonitorSignsTheSameUuidTwiceAndOpensItsBrowser() throws Exception {
        service.startClientMonitor();

        List<String> signs = cloud.requests.stream().filter(request -> request.contains("clientMonitorSign")).toList();
        assertThat(signs).hasSize(2);
        assertThat(signs.get(0)).startsWith("POST /cashdesk/clientMonitorSign");
        assertThat(signs.get(1)).startsWith("POST /websocketproxy/clientMonitorSign");
        String body = signs.get(0).substring(signs.get(0).indexOf('{'));
        // Both sign calls carry the same body, so one authUuid serves both.
        assertThat(signs.get(1)).endsWith(body).contains("\"desktopDeviceId\":\"dev-1\"").contains("\"authUuid\":\"authUuid:");
        ArgumentCaptor<String[]> command = ArgumentCaptor.forClass(String[].class);
        verify(runtimeService).exec(command.capture());
        // The exact start command prefix is pinned. The URL comes last, quoted.
        assertThat(command.getValue()).startsWith("cmd", "/C", "start", "msedge");
        assertThat(command.getValue()[command.getValue().length - 1]).startsWith("\"" + cloud.url() + "/client-monitor?desktopDeviceId=dev-1&authUuid=");
    }

    @Test
    void aDisabledMonitorOrKioskModeOpensNothing() throws Exception {
        cloud.clientMonitorEnabled = false;
        service.startClientMonitor();
        localProperties.setMode(DesktopMode.KIOSK);
        service.startClientMonitor();

        assertThat(cloud.requests).noneMatch(request -> request.contains("clientMonitorSign"));
        // Exactly one login across the two runs.
        verify(registrationAuthClient).loginUser(any(), any(), any());
        verify(runtimeService, never()).exec(any(String[].class));
    }

    @Test
    void stoppingKillsTheProcessListeningOnPort50991() throws Exception {
        // Written by the stub cmd script. It is deleted first so only this test's calls are read.
        Path calls = Path.of("target/cmd-calls.txt");
        Files.deleteIfExists(calls);

        service.stopClientMonitor();

        // src/test/bin/cmd lists the listener first, a closed connection of PID 0 last
        assertThat(Files.readAllLines(calls)).containsExactly("/c netstat -ano | findstr :50991", "/c taskkill /PID 4711 /F");
    }
}
