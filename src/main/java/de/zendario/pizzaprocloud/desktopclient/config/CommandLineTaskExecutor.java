/*
 * Outside the test profile, starts the socket connection and the browser launch as two separate
 * asynchronous tasks once Spring calls run. Neither blocks startup or waits for the other, and a
 * failure in one does not stop the other; each failure is only logged.
 */
package de.zendario.pizzaprocloud.desktopclient.config;

import de.zendario.pizzaprocloud.desktopclient.service.IApplicationService;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.SocketIoStartupService;

import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@Profile("!test")
@AllArgsConstructor
public class CommandLineTaskExecutor implements CommandLineRunner {

    private final SocketIoStartupService socketIoService;
    private final IApplicationService applicationService;

    @Override
    public void run(String... args) {

        log.info("Running command line executor...");

        // runAsync uses the common fork-join pool and run returns at once; exceptionally completes
        // each future normally after logging, so failures are never rethrown.
        CompletableFuture.runAsync(this.socketIoService::connectSocketOnStart)
                .exceptionally(exception -> this.logStartupFailure("socket connection", exception));
        CompletableFuture.runAsync(this.applicationService::startApplicationBrowser)
                .exceptionally(exception -> this.logStartupFailure("browser start", exception));
    }

    /**
     * Returns Void, and always null, because exceptionally needs a value of the future's type to
     * complete it.
     */
    private Void logStartupFailure(String step, Throwable exception) {

        log.error("Startup step {} failed", step, exception);
        return null;
    }
}
