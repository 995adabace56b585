/*
 * Starts the client monitor only in cash register mode. It logs in with the stored credentials and
 * reads the monitor config. If the config is enabled, it registers one fresh UUID with two
 * endpoints and then opens the monitor browser with that UUID. Stopping closes a browser by a
 * fixed id.
 */
package de.zendario.pizzaprocloud.desktopclient.service.clientMonitor;

import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.properties.UrlProperties;
import de.zendario.pizzaprocloud.desktopclient.service.auth.IRegistrationAuthClient;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.AuthDto;
import de.zendario.pizzaprocloud.desktopclient.service.browser.BrowserService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Slf4j
@Service
public class ClientMonitorService implements IClientMonitorService {

    private final LocalProperties localProperties;
    private final IRegistrationAuthClient registrationAuthClient;
    private final ClientMonitorRestService clientMonitorRestService;
    private final UrlProperties urlProperties;
    private final BrowserService browserService;

    @Override
    public void startClientMonitor() {
        // Outside cash register mode nothing happens: no login, no requests and no browser.
        if (!localProperties.isCashRegisterMode()) {
            return;
        }

        // The access token from this login authorizes the config read and both sign posts.
        AuthDto authDto = registrationAuthClient.loginUser(localProperties.getLogin(), localProperties.getPassword(), localProperties.getCompanyIndex());
        ClientMonitorConfigDto clientMonitorConfig = clientMonitorRestService.getClientMonitorConfig(authDto.getAccessToken());
        String cashDeskUrl = urlProperties.getCashdeskServiceUrl() + "/clientMonitorSign";
        String webSocketUrl = urlProperties.getPublicWebsocketProxyUrl() + "/clientMonitorSign";

        if (clientMonitorConfig.isEnabled()) {
            // The same UUID goes to the cash desk, then to the public websocket proxy, then to the
            // browser, so all three share one value.
            String authUuid = UUID.randomUUID().toString();
            clientMonitorRestService.sendAuthUuid(authUuid, localProperties.getDeviceId(), authDto.getAccessToken(), cashDeskUrl);
            clientMonitorRestService.sendAuthUuid(authUuid, localProperties.getDeviceId(), authDto.getAccessToken(), webSocketUrl);

            browserService.startClientMonitorBrowser(authUuid);
        }
    }

    @Override
    public void stopClientMonitor() {
        browserService.closeBrowser("50991");
    }
}
