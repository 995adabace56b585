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
    @Value("${environment}")
    private String environment;

    public String getRegistrationServiceUrl() {
        return "https://" + getEnvSuffix() + "internal.api.shopvendor.example/registration";
    }

    public String getCashdeskServiceUrl() {
        return "https://" + getEnvSuffix() + "internal.api.shopvendor.example/cashdesk";
    }

    public String getPrintServiceUrl() {
        return "https://" + getEnvSuffix() + "internal.api.shopvendor.example/print";
    }

    public String getWebsocketProxyUrl() {
        return "https://" + getEnvSuffix() + "internal.api.shopvendor.example";
    }

    public String getPublicWebsocketProxyUrl() {
        return "https://" + getEnvSuffix() + "pos.api.shopvendor.example/websocketproxy";
    }

    public String getWebsocketProxyDiscoveryUrl() {
        return "https://" + getEnvSuffix() + "pos.api.shopvendor.example/websocketproxy";
    }

    public String getAppLoginUrl(String deviceId, DesktopMode desktopMode) {
        String queryParams = "?"
                + (deviceId != null ? "desktopDeviceId=" + deviceId : "")
                + (desktopMode != null ? "&desktopMode=" + desktopMode : "");
        return "https://" + getEnvSuffix() + "app.shopvendor.example/login" + queryParams;
    }

    public String getClientMonitorUrl(String deviceId, String authUuid) {
        String queryParams = "?"
                + (deviceId != null ? "desktopDeviceId=" + deviceId : "")
                + (authUuid != null ? "&authUuid=" + authUuid : "");
        return "https://" + getEnvSuffix() + "app.shopvendor.example/client-monitor" + queryParams;
    }

    private String getEnvSuffix() {
        return "dev".equals(environment) ? "dev." : "";
    }
}
