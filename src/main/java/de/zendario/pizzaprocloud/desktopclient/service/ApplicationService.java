/*
 * Drives the desktop client's lifecycle: connecting with encoded credentials, starting the browser
 * side, reporting readiness and shutting down. authenticateApplication decodes the credentials and
 * logs in through the user auth service. It then reconnects the socket and waits up to 20 seconds,
 * returning every failure as a CONNECTION_ERROR status instead of throwing.
 * startApplicationBrowser launches the main browser and client monitor, then runs two cleanups
 * whose listed exceptions are only logged. Readiness comes from a static flag on the application
 * class, and stopApplication ends the JVM from a separate thread.
 */
package de.zendario.pizzaprocloud.desktopclient.service;

import de.zendario.pizzaprocloud.desktopclient.DesktopClientApplication;
import de.zendario.pizzaprocloud.desktopclient.api.dto.ApplicationStatusDto;
import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.auth.IRegistrationAuthClient;
import de.zendario.pizzaprocloud.desktopclient.service.auth.IUserAuthService;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.AuthCredentialsDto;
import de.zendario.pizzaprocloud.desktopclient.service.browser.BrowserService;
import de.zendario.pizzaprocloud.desktopclient.service.cleanup.ChromiumLeftoversCleaner;
import de.zendario.pizzaprocloud.desktopclient.service.cleanup.UnusedLibrariesCleaner;
import de.zendario.pizzaprocloud.desktopclient.service.clientMonitor.IClientMonitorService;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.ISocketIoService;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.SocketIoRetryableService;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketConnectionStatus;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketStatus;
import de.zendario.pizzaprocloud.desktopclient.util.ThreadUtil;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.UncheckedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class ApplicationService implements IApplicationService {

    private final ISocketIoService socketIoService;
    private final LocalProperties localProperties;
    private final BrowserService browserService;
    private final ChromiumLeftoversCleaner chromiumLeftoversCleaner;
    private final UnusedLibrariesCleaner unusedLibrariesCleaner;
    private final IRegistrationAuthClient registrationAuthClient;
    private final IUserAuthService userAuthService;
    private final TrayIcon trayIcon;
    private final IClientMonitorService clientMonitorService;

    @Override
    public SocketConnectionStatus authenticateApplication(String encodedAuthData) {
        // The tray message appears before any work, so the user sees it even when a later step
        // fails.
        trayIcon.displayMessage("Desktop Client", "Connection in the process..", TrayIcon.MessageType.INFO);
        log.info("Connection to server in the process...");

        // Start-on-boot is switched on before the login is tried, so it stays on even if
        // authentication fails.
        localProperties.setStartOnBoot(true);

        // disconnect socket, manual connection in progress
        socketIoService.disconnectSocket();

        // start socket manually
        AuthCredentialsDto authCredentials = registrationAuthClient.decodeAuthData(encodedAuthData);
        log.info("Manual connecting socket.io ...");
        // A key missing from the decoded data yields null here, and that null is passed to the
        // login unchecked.
        String companyIndex = authCredentials.getCompanyIndex();
        String login = authCredentials.getLogin();
        String password = authCredentials.getPassword();
        try {
            // Any exception is reported as "Authentication failed", whether a rejected credential,
            // a network error or a runtime error. The socket was already disconnected above, so a
            // failed login leaves it disconnected.
            userAuthService.loginUser(login, password, companyIndex);
        } catch (Exception exception) {
            return SocketConnectionStatus.builder()
                    .status(SocketStatus.CONNECTION_ERROR)
                    .message("Authentication failed")
                    .build();
        }

        try {
            // This is a static flag shared with the retrying socket service. It is set before
            // connecting and stays true after this method returns.
            SocketIoRetryableService.breakRetry.set(true);
            // This blocks the caller for at most 20 seconds. Timing out does not cancel the
            // connect future itself; its result is simply no longer awaited.
            return socketIoService.connectSocket().get(20, TimeUnit.SECONDS);

        } catch (InterruptedException | ExecutionException | TimeoutException exception) {
            return SocketConnectionStatus.builder()
                    .status(SocketStatus.CONNECTION_ERROR)
                    .message("Socket connection timeout")
                    .build();
        }
    }

    @Override
    public ApplicationStatusDto startApplicationBrowser() {

        // Browser and monitor start before the cleanups, so a failing cleanup cannot stop them.
        // Exceptions from these two calls are not caught and propagate.
        browserService.startMainBrowser();
        clientMonitorService.startClientMonitor();

        try {
            // Only these three unchecked types are caught. Any other exception escapes, skipping
            // the second cleanup and the status result.
            chromiumLeftoversCleaner.cleanUp();
        } catch (IllegalArgumentException | UncheckedIOException | SecurityException exception) {
            log.error("Chromium leftovers cleanup failed", exception);
        }

        try {
            unusedLibrariesCleaner.cleanUp();
        } catch (IllegalArgumentException | UncheckedIOException | SecurityException exception) {
            log.error("Unused libraries cleanup failed", exception);
        }

        // The readiness flag is read after the startup calls have returned.
        return ApplicationStatusDto.builder()
                .readyService(DesktopClientApplication.isServiceReady())
                .build();
    }

    @Override
    public ApplicationStatusDto getApplicationStatus() {
        return ApplicationStatusDto.builder()
                .readyService(DesktopClientApplication.isServiceReady())
                .build();
    }

    @Override
    public void stopApplication() {
        // The method returns at once. After a 500 ms pause on its own thread, the tray icon is
        // removed and the JVM exits with status 0.
        new Thread(() -> {
            ThreadUtil.sleep(500);
            SystemTray.getSystemTray().remove(trayIcon);
            System.exit(0);
        }).start();
    }
}
