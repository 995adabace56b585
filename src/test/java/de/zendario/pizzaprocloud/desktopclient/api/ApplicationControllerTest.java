package de.zendario.pizzaprocloud.desktopclient.api;

import static org.assertj.core.api.Assertions.assertThat;

import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.mode.MusicMode;

import java.awt.HeadlessException;
import java.awt.TrayIcon;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.ActiveProfiles;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ApplicationControllerTest {

    /**
     * Mocked so the context starts without a real system tray.
     */
    @MockBean
    private TrayIcon trayIcon;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private LocalProperties localProperties;

    @Test
    void statusAndBrowserStartAnswerReady() {
        assertThat(rest.getForObject("/application/status", String.class)).isEqualTo("{\"readyService\":true}");
        assertThat(rest.postForObject("/application/browser/start", null, String.class)).isEqualTo("{\"readyService\":true}");
    }

    @Test
    void soundFollowsTheMusicMode() {
        localProperties.setMusicMode(MusicMode.MUSIC_DISABLED);
        assertThat(rest.getForObject("/application/sound", String.class)).isEqualTo("{\"muted\":true}");
        localProperties.setMusicMode(MusicMode.MUSIC_ENABLED);
        assertThat(rest.getForObject("/application/sound", String.class)).isEqualTo("{\"muted\":false}");
    }

    @Test
    void stopAnswersAndStartsTheShutdownHalfASecondLater() throws Exception {
        // headless, the shutdown thread stops at the tray before System.exit is reached
        CompletableFuture<Throwable> shutdownTrouble = new CompletableFuture<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The shutdown runs on its own thread, so its exception only reaches the default handler.
        // The previous handler is restored in finally for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, trouble) -> shutdownTrouble.complete(trouble));
        try {
            long start = System.nanoTime();
            assertThat(rest.postForEntity("/application/stop", null, String.class).getStatusCodeValue()).isEqualTo(200);
            // A HeadlessException shows the shutdown thread actually ran. Allow up to 5 s for it.
            assertThat(shutdownTrouble.get(5, TimeUnit.SECONDS)).isInstanceOf(HeadlessException.class);
            // Measured from before the request, so the delay must include the full 500 ms.
            assertThat(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)).isGreaterThanOrEqualTo(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
