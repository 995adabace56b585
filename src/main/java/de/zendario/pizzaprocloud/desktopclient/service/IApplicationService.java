/*
 * Operations for controlling the client: authenticate with encoded credentials, start the browser
 * side, query readiness and stop.
 */
package de.zendario.pizzaprocloud.desktopclient.service;

import de.zendario.pizzaprocloud.desktopclient.api.dto.ApplicationStatusDto;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketConnectionStatus;

public interface IApplicationService {

    SocketConnectionStatus authenticateApplication(String authData);

    ApplicationStatusDto startApplicationBrowser();

    ApplicationStatusDto getApplicationStatus();

    void stopApplication();
}
