package de.zendario.pizzaprocloud.desktopclient.service.sip;

import static org.assertj.core.api.Assertions.assertThat;

import de.zendario.pizzaprocloud.desktopclient.service.util.UUIDService;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class SipAddressTest {

    private final SipUtilComponent util = new SipUtilComponent(new UUIDService());

    @Test
    void addressesLeaveOutTheDefaultPortAndMissingParts() {
        // The default port 5060 is left out of the address, and the transport is added as a
        // parameter.
        assertThat(util.createSipAddress("100", "sip.example", 5060, "UDP").toString()).isEqualTo("sip:100@sip.example;transport=UDP");
        // Without a user and transport, only the host and a non-default port remain.
        assertThat(util.createSipAddress(null, "sip.example", 5080, null).toString()).isEqualTo("sip:sip.example:5080");
        // Port 0 is also left out, and the header form wraps the address in angle brackets.
        assertThat(util.createHeaderSipAddress("100", "sip.example", 0, "TCP").toString()).isEqualTo("<sip:100@sip.example;transport=TCP>");
        // Port 0 means unset and falls back to 5060.
        assertThat(util.verifyRemotePort(0)).isEqualTo(5060);
        assertThat(util.verifyRemotePort(5080)).isEqualTo(5080);
        assertThat(util.verifyProto("UDP", null)).isEqualTo("UDP");
        // A non-null second protocol overrides the first one.
        assertThat(util.verifyProto("UDP", "TCP")).isEqualTo("TCP");
    }

    @Test
    void theLocalAddressMatchesTheFirstThreeOctetsOrIsTheOneRoutingToTheRemote() throws Exception {
        // The first three octets, 192.168.1, match.
        assertThat(SipLocalAddressComponent.isMatchLocalAddress("192.168.1.20".split("\\."), "192.168.1.5", (short) 24)).isTrue();
        // A /16 prefix does not widen the match: 192.168.2 against 192.168.1 still fails.
        assertThat(SipLocalAddressComponent.isMatchLocalAddress("192.168.2.20".split("\\."), "192.168.1.5", (short) 16)).isFalse();
        // Any loopback target resolves to the local address 127.0.0.1.
        assertThat(SipLocalAddressComponent.getAddress("127.0.0.9")).isEqualTo("127.0.0.1");
        // a remote address off every local subnet: the UDP probe still finds the local side
        assertThat(SipLocalAddressComponent.getUdpConnectionLocalAddress(new InetSocketAddress("127.0.1.1", 5060)))
                .isEqualTo(InetAddress.getByName("127.0.0.1"));
    }
}
