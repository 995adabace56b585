/*
 * Builds the addresses of the remote services and web pages that the client uses. Each public
 * getter assembles an https address from a fixed host. The host gets a "dev." prefix when the
 * injected environment is exactly "dev". The address then goes through atCloud, which swaps scheme
 * and host for the configured cloud address when that property is non-empty. The two injected
 * fields are the only state, so the getters can be called in any order.
 */
package de.zendario.pizzaprocloud.desktopclient.properties;

import de.zendario.pizzaprocloud.desktopclient.service.mode.DesktopMode;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Data
@Slf4j
public class UrlProperties {
    /**
     * There is no default, so this placeholder must resolve or the bean cannot be created.
     */
    @Value("${environment}")
    private String environment;
    /**
     * The default is the empty string, which atCloud treats the same as not set.
     */
    @Value("${app.cloud.url:}")
    private String cloudUrl;

    public String getRegistrationServiceUrl() {
        return atCloud("https://" + getEnvSuffix() + "internal.api.shopvendor.example/registration");
    }

    public String getCashdeskServiceUrl() {
        return atCloud("https://" + getEnvSuffix() + "internal.api.shopvendor.example/cashdesk");
    }

    public String getPrintServiceUrl() {
        return atCloud("https://" + getEnvSuffix() + "internal.api.shopvendor.example/print");
    }

    public String getWebsocketProxyUrl() {
        return atCloud("https://" + getEnvSuffix() + "internal.api.shopvendor.example");
    }

    public String getPublicWebsocketProxyUrl() {
        return atCloud("https://" + getEnvSuffix() + "pos.api.shopvendor.example/websocketproxy");
    }

    public String getWebsocketProxyDiscoveryUrl() {
        return atCloud("https://" + getEnvSuffix() + "pos.api.shopvendor.example/websocketproxy");
    }

    /**
     * For example, deviceId "A1" with a mode gives "?desktopDeviceId=A1&desktopMode=" plus the
     * mode's toString. If both are null, a bare "?" is left.
     */
    public String getAppLoginUrl(String deviceId, DesktopMode desktopMode) {
        String queryParams = "?"
                + (deviceId != null ? "desktopDeviceId=" + deviceId : "")
                + (desktopMode != null ? "&desktopMode=" + desktopMode : "");
        return atCloud("https://" + getEnvSuffix() + "app.shopvendor.example/login" + queryParams);
    }

    public String getClientMonitorUrl(String deviceId, String authUuid) {
        String queryParams = "?"
                + (deviceId != null ? "desktopDeviceId=" + deviceId : "")
                + (authUuid != null ? "&authUuid=" + authUuid : "");
        return atCloud("https://" + getEnvSuffix() + "app.shopvendor.example/client-monitor" + queryParams);
    }

    // replaces scheme and host with the configured cloud address, when one is set
    private String atCloud(String url) {
        return cloudUrl == null || cloudUrl.isEmpty() ? url : url.replaceFirst("^https://[^/]+", cloudUrl);
    }

    private String getEnvSuffix() {
        // The check is null-safe and case-sensitive. Any other value, null included, gives no
        // prefix.
        return "dev".equals(environment) ? "dev." : "";
    }
}
