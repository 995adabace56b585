/*
 * REST endpoint that answers GET /heartbeat/ping with the string form of the application's current
 * key.
 */
package de.zendario.pizzaprocloud.desktopclient.standalone;

import de.zendario.pizzaprocloud.desktopclient.DesktopClientApplication;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HeartBeatController {

    @GetMapping("/heartbeat/ping")
    public String ping() {
        return DesktopClientApplication.getCurrentKey().toString();
    }
}
