/*
 * Exposes HTTP endpoints that pass each call to IApplicationService. The two auth endpoints run
 * the same logic and differ only in verb, path and parameter name; both use the HTTP status
 * carried inside the returned connection status, so the response code and body always agree. The
 * deprecated browser-start endpoint calls nothing and always answers ready, while the status and
 * stop endpoints answer 200 once the service call returns.
 */
package de.zendario.pizzaprocloud.desktopclient.api;

import de.zendario.pizzaprocloud.desktopclient.api.dto.ApplicationStatusDto;
import de.zendario.pizzaprocloud.desktopclient.service.IApplicationService;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketConnectionStatus;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
@Slf4j
public class ApplicationController {

    private final IApplicationService applicationService;

    /**
     * Older GET variant that takes the encoded data in the code query parameter; its behaviour
     * matches the POST endpoint below.
     */
    @GetMapping("/auth")
    @Deprecated
    public ResponseEntity<SocketConnectionStatus> authenticateDesktopClientDeprecated(@RequestParam(name = "code") final String encodedAuthData) {

        SocketConnectionStatus connectionStatus = this.applicationService.authenticateApplication(encodedAuthData);
        // The response code comes from the result itself, not a fixed 200, so a failed
        // authentication reaches the caller as an error status.
        return ResponseEntity.status(connectionStatus.getStatus().getHttpStatus())
                .body(connectionStatus);
    }

    @PostMapping("/application/auth")
    public ResponseEntity<SocketConnectionStatus> authenticateDesktopClient(@RequestParam(name = "encodedAuthData") final String encodedAuthData) {

        SocketConnectionStatus connectionStatus = this.applicationService.authenticateApplication(encodedAuthData);
        return ResponseEntity.status(connectionStatus.getStatus().getHttpStatus())
                .body(connectionStatus);
    }

    @PostMapping("/application/browser/start")
    @Deprecated
    public ResponseEntity<ApplicationStatusDto> startApplicationBrowser() {

        log.warn("Starting application browser with deprecated api");
        // Always reports readyService true, whatever the real state; callers needing the real
        // state use the status endpoint.
        return ResponseEntity.status(HttpStatus.OK)
                .body(ApplicationStatusDto.builder()
                        .readyService(true)
                        .build());
    }

    @GetMapping("/application/status")
    public ResponseEntity<ApplicationStatusDto> getApplicationStatus() {

        var statusDto = this.applicationService.getApplicationStatus();
        return ResponseEntity.status(HttpStatus.OK)
                .body(statusDto);
    }

    @PostMapping("/application/stop")
    public ResponseEntity<?> stopApplication() {

        // Answers 200 with an empty body only after stopApplication returns; an exception from it
        // propagates instead.
        this.applicationService.stopApplication();
        return ResponseEntity.status(HttpStatus.OK)
                .build();
    }
}
