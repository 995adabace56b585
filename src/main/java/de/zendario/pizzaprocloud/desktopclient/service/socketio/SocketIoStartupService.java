/*
 * Connects the socket at startup when the local settings ask for it, passing the stored company
 * index and credentials to the retrying connect service.
 */
package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class SocketIoStartupService {

    private final LocalProperties localProperties;
    private final SocketIoRetryableService retryableConnectProxy;

    public void connectSocketOnStart() {
        // With startOnBoot off, nothing connects here.
        if (localProperties.isStartOnBoot()) {
            retryableConnectProxy.connectSocketRetryable(
                    localProperties.getCompanyIndex(),
                    localProperties.getLogin(),
                    localProperties.getPassword());
        }
    }
}
