package de.zendario.pizzaprocloud.desktopclient.service.sip;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import de.zendario.pizzaprocloud.desktopclient.service.sip.dns.DnsRecordResolver;
import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipConfigItem;
import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipConnectionStatus;

import java.awt.TrayIcon;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
@ActiveProfiles("test")
class SipClientServiceTest {

    @MockBean
    private TrayIcon trayIcon;
    @MockBean
    private ISipSocketIoService sipSocketIoService;
    @MockBean
    private DnsRecordResolver dnsRecordResolver;

    @Autowired
    private SipClientService sipClientService;
    @Autowired
    private SipClientProperties sipClientProperties;
    @Autowired
    private ConfigurationActuatorService configurationActuatorService;

    @DynamicPropertySource
    static void sipPort(DynamicPropertyRegistry registry) {
        // A random port between 40000 and 50000 keeps the client's SIP stack from clashing with a
        // port that is already bound.
        registry.add("sip.settings.port", () -> ThreadLocalRandom.current().nextInt(40_000, 50_000));
    }

    @BeforeEach
    void startSip() {
        // The Spring context and its SIP stack are shared between tests, so init runs only once.
        if (!sipClientProperties.isInited()) {
            sipClientService.init();
        }
    }

    /**
     * The domain and port point at the SipPeer, so every request from the client reaches it.
     */
    private static SipConfigItem provider(String id, String password, int port) {
        return SipConfigItem.builder().id(id).session("session-" + id).userName("100").authUsername("auth100").password(password)
                .provider("LOCAL").domain("127.0.0.1").port(String.valueOf(port)).protocol("UDP").build();
    }

    private static String next(SipPeer peer, String start) throws InterruptedException {
        return next(peer, start, "");
    }

    /**
     * Messages that do not match are skipped. The wait fails once no message arrives for 5
     * seconds.
     */
    private static String next(SipPeer peer, String start, String part) throws InterruptedException {
        for (String message = peer.received.poll(5, TimeUnit.SECONDS); message != null; message = peer.received.poll(5, TimeUnit.SECONDS)) {
            if (message.startsWith(start) && message.contains(part)) {
                return message;
            }
        }
        throw new AssertionError("no " + start);
    }

    @Test
    void providersAreRegisteredWithDigestSubscribedCalledAndDroppedWhenNoLongerListed() throws Exception {
        try (SipPeer peer = new SipPeer("secret")) {
            configurationActuatorService.registerProvidersWhenSipReady(List.of(provider("v1", "secret", peer.port())));

            verify(sipSocketIoService, timeout(5000)).sendStatusByRequestType(SipRequestType.SIP_INIT_REQUEST, "v1",
                    SipConnectionStatus.CONNECTED, "session-v1", "success");
            // The first REGISTER has no credentials and draws a 401. The retried one carries the
            // digest, built with authUsername rather than userName.
            assertThat(SipPeer.header(next(peer, "REGISTER", "Authorization:"), "Authorization")).contains("username=\"auth100\"");
            next(peer, "SUBSCRIBE");

            // The INVITE must go to the local port of the single registered provider.
            int clientPort = sipClientProperties.getSipProvidersProperties().values().iterator().next().getLocalPort();
            peer.send("INVITE sip:100@127.0.0.1:" + clientPort + " SIP/2.0\r\n"
                    + "Via: SIP/2.0/UDP 127.0.0.1:" + peer.port() + ";branch=z9hG4bK-call1;rport\r\n"
                    + "From: <sip:0301234567@127.0.0.1>;tag=caller\r\nTo: <sip:100@127.0.0.1>\r\nCall-ID: call-1\r\n"
                    + "CSeq: 1 INVITE\r\nContact: <sip:0301234567@127.0.0.1:" + peer.port() + ">\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n", clientPort);
            // An incoming call is refused with 486 Busy here, yet the caller's number is still
            // reported and shown.
            assertThat(next(peer, "SIP/2.0")).startsWith("SIP/2.0 486 Busy here");
            verify(sipSocketIoService, timeout(3000)).sendInviteRequest("0301234567", "100");
            verify(trayIcon, timeout(3000)).displayMessage("Call", "# 0301234567", TrayIcon.MessageType.INFO);

            peer.send("OPTIONS sip:100@127.0.0.1:" + clientPort + " SIP/2.0\r\n"
                    + "Via: SIP/2.0/UDP 127.0.0.1:" + peer.port() + ";branch=z9hG4bK-options1;rport\r\n"
                    + "From: <sip:peer@127.0.0.1>;tag=o\r\nTo: <sip:100@127.0.0.1>\r\nCall-ID: options-1\r\n"
                    + "CSeq: 1 OPTIONS\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n", clientPort);
            // OPTIONS keep-alive probes are answered with 200 OK.
            assertThat(next(peer, "SIP/2.0")).startsWith("SIP/2.0 200 OK");

            // Clearing the queue makes sure the next REGISTER found is the deregistration and not
            // an earlier refresh.
            peer.received.clear();
            // An empty provider list unregisters the provider with Expires 0 and then removes it.
            configurationActuatorService.registerProvidersWhenSipReady(List.of());
            assertThat(SipPeer.header(next(peer, "REGISTER"), "Expires")).isEqualTo("0");
            await().atMost(Duration.ofSeconds(3)).until(() -> sipClientProperties.getSipProvidersProperties().isEmpty());
        }
    }

    @Test
    void aConnectionTestWithWrongCredentialsIsReportedAndCleared() throws Exception {
        try (SipPeer peer = new SipPeer("secret")) {
            // With a wrong password the peer keeps answering 401, so the test ends as DISCONNECTED
            // and leaves no provider behind.
            sipClientService.processRegister(provider("v2", "wrong", peer.port()), SipRequestType.SIP_CONFIG_REQUEST);

            verify(sipSocketIoService, timeout(5000)).sendStatusByRequestType(SipRequestType.SIP_CONFIG_REQUEST, "v2",
                    SipConnectionStatus.DISCONNECTED, "session-v2", "login and password are wrong.");
            assertThat(sipClientProperties.getSipProvidersProperties()).isEmpty();
        }
    }

    @Test
    void theBypassConfigConnectsAtOnceAndReportsATestCall() {
        // The VODAFONE provider with these credentials on localhost connects at once without any
        // network traffic. It then reports a fixed test call within 12 seconds and shows no tray
        // message for it.
        SipConfigItem bypass = SipConfigItem.builder().id("vb").session("sb").userName("jdoe").authUsername("jdoe").password("jdoe")
                .provider("VODAFONE").domain("localhost").port("5060").protocol("UDP").build();

        sipClientService.processRegister(bypass, SipRequestType.SIP_INIT_REQUEST);

        verify(sipSocketIoService).sendStatusByRequestType(SipRequestType.SIP_INIT_REQUEST, "vb", SipConnectionStatus.CONNECTED, "sb", "success");
        verify(sipSocketIoService, timeout(12_000)).sendInviteRequest("012345678", "+490000000");
        verify(trayIcon, org.mockito.Mockito.never()).displayMessage(eq("Call"), anyString(), eq(TrayIcon.MessageType.INFO));
    }
}
