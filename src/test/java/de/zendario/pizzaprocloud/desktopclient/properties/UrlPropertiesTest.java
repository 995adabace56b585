package de.zendario.pizzaprocloud.desktopclient.properties;

import static org.assertj.core.api.Assertions.assertThat;

import de.zendario.pizzaprocloud.desktopclient.service.mode.DesktopMode;

import org.junit.jupiter.api.Test;

class UrlPropertiesTest {

    @Test
    void addressesFollowTheEnvironmentAndACloudAddressReplacesOnlySchemeAndHost() {
        UrlProperties urls = new UrlProperties();
        urls.setEnvironment("live");
        assertThat(urls.getRegistrationServiceUrl()).isEqualTo("https://internal.api.shopvendor.example/registration");
        // A null login still leaves the "&" after "?". This exact form is pinned.
        assertThat(urls.getAppLoginUrl(null, DesktopMode.KIOSK)).isEqualTo("https://app.shopvendor.example/login?&desktopMode=KIOSK");

        urls.setEnvironment("dev");
        assertThat(urls.getPublicWebsocketProxyUrl()).isEqualTo("https://dev.pos.api.shopvendor.example/websocketproxy");

        // Only scheme and host are replaced. The websocket proxy becomes the bare host, and other
        // services keep their path.
        urls.setCloudUrl("http://127.0.0.1:18090");
        assertThat(urls.getWebsocketProxyUrl()).isEqualTo("http://127.0.0.1:18090");
        assertThat(urls.getPrintServiceUrl()).isEqualTo("http://127.0.0.1:18090/print");
        assertThat(urls.getClientMonitorUrl("d1", "u1")).isEqualTo("http://127.0.0.1:18090/client-monitor?desktopDeviceId=d1&authUuid=u1");
    }
}
