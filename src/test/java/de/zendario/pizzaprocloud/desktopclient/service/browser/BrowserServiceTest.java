package de.zendario.pizzaprocloud.desktopclient.service.browser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.zendario.pizzaprocloud.desktopclient.properties.FileReaderService;
import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.properties.UrlProperties;
import de.zendario.pizzaprocloud.desktopclient.service.mode.DesktopMode;
import de.zendario.pizzaprocloud.desktopclient.service.mode.MusicMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

class BrowserServiceTest {

    private final RuntimeService runtimeService = mock(RuntimeService.class);
    private final LocalProperties localProperties = new LocalProperties(new FileReaderService());
    private final UrlProperties urlProperties = new UrlProperties();
    /**
     * LocalProperties is never loaded. The test sets its fields directly.
     */
    private final BrowserService service = new BrowserService(localProperties, urlProperties, runtimeService);

    private List<String> startedShell() throws Exception {
        ArgumentCaptor<String[]> command = ArgumentCaptor.forClass(String[].class);
        verify(runtimeService).execAndLogOutput(command.capture(), eq("[browser-shell]"));
        return List.of(command.getValue());
    }

    @Test
    void theConfiguredShellGetsTheLoginUrlTheModeAndTheMutingAndIsClosedOnRequest() throws Exception {
        urlProperties.setEnvironment("live");
        localProperties.setDeviceId("dev-1");
        localProperties.setMode(DesktopMode.KIOSK);
        localProperties.setMusicMode(MusicMode.MUSIC_DISABLED);
        // With shellCommand set, the configured command is used instead of searching for the
        // shell.
        ReflectionTestUtils.setField(service, "shellCommand", new String[] {"shell", "--flag"});
        Process shell = mock(Process.class);
        when(runtimeService.execAndLogOutput(any(), any())).thenReturn(shell);
        // closeBrowser waits up to 10 s for the process to exit. The stub reports that it exited
        // in time.
        when(shell.waitFor(10L, java.util.concurrent.TimeUnit.SECONDS)).thenReturn(true);

        service.startMainBrowser();
        service.closeBrowser();

        assertThat(startedShell()).containsExactly("shell", "--flag",
                "--url=https://app.shopvendor.example/login?desktopDeviceId=dev-1&desktopMode=KIOSK", "--mode=KIOSK", "--muted=true");
        verify(shell).destroy();
    }

    @Test
    void withoutACommandTheShellIsSearchedUnderBusinessAtThePlatformsDepth(@TempDir Path installDir) throws Exception {
        // The search starts at business under user.dir.
        ReflectionTestUtils.setField(service, "browserName", "desktop-shell.exe");
        Path windowsShell = Files.createDirectories(installDir.resolve("business/shell")).resolve("desktop-shell.exe");
        Files.createFile(windowsShell);
        // This deeper copy under old must not be picked. On Windows the shell sits directly in
        // business/shell.
        Files.createFile(Files.createDirectories(installDir.resolve("business/shell/old")).resolve("desktop-shell.exe"));
        // On macOS the shell is found at the depth of an app bundle:
        // business/X.app/Contents/MacOS/bin.
        Path macShell = Files.createDirectories(installDir.resolve("business/Shell.app/Contents/MacOS/bin")).resolve("desktop-shell.exe");
        Files.createFile(macShell);
        String userDir = System.getProperty("user.dir");
        // The service reads user.dir for the search. It is restored in finally so later tests see
        // the real directory.
        System.setProperty("user.dir", installDir.toString());
        try {
            service.startMainBrowser();
            // The first call runs with the mock's default, not macOS. The second runs as macOS.
            when(runtimeService.isMacOsSystem()).thenReturn(true);
            service.startMainBrowser();
        } finally {
            System.setProperty("user.dir", userDir);
        }

        ArgumentCaptor<String[]> command = ArgumentCaptor.forClass(String[].class);
        verify(runtimeService, org.mockito.Mockito.times(2)).execAndLogOutput(command.capture(), any());
        assertThat(command.getAllValues().get(0)[0]).isEqualTo(windowsShell.toString());
        assertThat(command.getAllValues().get(1)[0]).isEqualTo(macShell.toString());
    }
}
