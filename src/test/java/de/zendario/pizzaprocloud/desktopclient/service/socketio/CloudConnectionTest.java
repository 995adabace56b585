package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import de.zendario.pizzaprocloud.desktopclient.CloudFake;
import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.auth.IUserAuthSessionService;
import de.zendario.pizzaprocloud.desktopclient.service.cashdrawer.ICashDrawerService;
import de.zendario.pizzaprocloud.desktopclient.service.clientMonitor.IClientMonitorService;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.PrintQueueClient;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.PrintQueuePollService;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.PrintTaskClaimRequestDto;
import de.zendario.pizzaprocloud.desktopclient.service.sip.ConfigurationActuatorService;
import de.zendario.pizzaprocloud.desktopclient.service.sip.SipClientService;
import de.zendario.pizzaprocloud.desktopclient.service.sip.SipRequestType;
import de.zendario.pizzaprocloud.desktopclient.service.sound.OrderSoundService;

import java.awt.TrayIcon;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A random port lets the REST endpoints run on a real server without a fixed port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@ExtendWith(OutputCaptureExtension.class)
class CloudConnectionTest {

    /**
     * The fake cloud is static and started before the context, so its URL can be fed into
     * app.cloud.url.
     */
    private static final CloudFake cloud = CloudFake.started();

    @MockBean
    private TrayIcon trayIcon;
    @MockBean
    private PrintQueuePollService printQueuePollService;
    @MockBean
    private ICashDrawerService cashDrawerService;
    @MockBean
    private OrderSoundService orderSoundService;
    @MockBean
    private SipClientService sipClientService;
    @MockBean
    private ConfigurationActuatorService configurationActuatorService;
    @MockBean
    private IClientMonitorService clientMonitorService;

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private LocalProperties localProperties;
    @Autowired
    private ISocketIoService socketIoService;
    @Autowired
    private ISocketIoSessionService socketIoSessionService;
    @Autowired
    private IUserAuthSessionService userAuthSessionService;
    @Autowired
    private SocketIoStartupService socketIoStartupService;
    @Autowired
    private PrintQueueClient printQueueClient;


    @DynamicPropertySource
    static void cloudAddress(DynamicPropertyRegistry registry) {
        registry.add("app.cloud.url", cloud::url);
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop();
    }

    @BeforeEach
    void disconnected() {
        // The context and the fake cloud are shared, so each test starts disconnected and with
        // empty records.
        socketIoService.disconnectSocket();
        cloud.clientMessages.clear();
        cloud.connectedTokens.clear();
        cloud.requests.clear();
    }

    private static String authData(String password) {
        // The auth data is Base64 of a JSON object. "secret" is the password the fake accepts.
        String json = "{\"companyIndex\":\"7\",\"login\":\"demo@example.com\",\"password\":\"" + password + "\"}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void authLogsInSavesCredentialsAndConnects() throws Exception {
        var answer = rest.postForEntity("/application/auth?encodedAuthData=" + authData("secret"), null, String.class);

        assertThat(answer.getStatusCodeValue()).isEqualTo(200);
        // The body is compared exactly, field order included.
        assertThat(answer.getBody()).isEqualTo("{\"status\":\"CONNECTED\",\"message\":\"success\"}");
        assertThat(localProperties.getLogin()).isEqualTo("demo@example.com");
        assertThat(localProperties.getCompanyIndex()).isEqualTo("7");
        // A successful login also turns on start on boot.
        assertThat(localProperties.isStartOnBoot()).isTrue();
        // on connect: notice, full printer list and poll, then the VoIP list request
        verify(trayIcon, timeout(2000).atLeastOnce()).displayMessage("Desktop Client", "Connection complete", TrayIcon.MessageType.INFO);
        verify(printQueuePollService, timeout(2000).atLeastOnce()).forceFullPrinterListOnNextPoll();
        // Connecting already calls pollSoon once.
        verify(printQueuePollService, timeout(2000).atLeastOnce()).pollSoon();
        assertThat(cloud.clientMessages.poll(5, TimeUnit.SECONDS)).contains("\"type\":\"DESKTOP_VOIP_LIST_REQUESTED\"");
    }

    @Test
    void wrongCredentialsAnswer400AndTheDeprecatedAuthBehavesAlike() {
        var answer = rest.postForEntity("/application/auth?encodedAuthData=" + authData("wrong"), null, String.class);
        assertThat(answer.getStatusCodeValue()).isEqualTo(400);
        assertThat(answer.getBody()).isEqualTo("{\"status\":\"CONNECTION_ERROR\",\"message\":\"Authentication failed\"}");

        // The older GET endpoint takes the same data as "code" and answers the same way.
        var deprecated = rest.getForEntity("/auth?code=" + authData("secret"), String.class);
        assertThat(deprecated.getStatusCodeValue()).isEqualTo(200);
        assertThat(deprecated.getBody()).contains("CONNECTED");
    }

    @Test
    void savedCredentialsConnectOnStart() throws Exception {
        localProperties.setStartOnBoot(true);
        localProperties.setLogin("demo@example.com");
        localProperties.setPassword("secret");
        localProperties.setCompanyIndex("7");
        // breakRetry is static and survives between tests, so it is reset before the startup
        // connect.
        SocketIoRetryableService.breakRetry.set(false);

        socketIoStartupService.connectSocketOnStart();

        assertThat(cloud.connectedTokens.poll(5, TimeUnit.SECONDS)).isNotNull();
        assertThat(cloud.requests).anyMatch(request -> request.startsWith("POST /registration/app/login"));
    }

    @Test
    void anUnauthorizedCallRefreshesTheTokenOnceAndIsRetried() {
        userAuthSessionService.getUserAuthSession().setAccessToken(CloudFake.token(3600));
        userAuthSessionService.getUserAuthSession().setRefreshToken("refresh-1");
        // The fake refuses the first claim as unauthorized, which must lead to exactly one refresh
        // and one retry.
        cloud.claimsToRefuse.set(1);

        assertThat(printQueueClient.claim(PrintTaskClaimRequestDto.builder().deviceId("d").build()).getTasks()).isEmpty();

        // "POST " has 5 characters, so the next space after index 5 ends the path and the rest of
        // the request line is cut off.
        assertThat(cloud.requests).extracting(request -> request.substring(0, request.indexOf(' ', 5)))
                .containsExactly("POST /print/printTasks/claim", "POST /registration/auth/refresh", "POST /print/printTasks/claim");
        // The refresh rotates the refresh token.
        assertThat(userAuthSessionService.getUserAuthSession().getRefreshToken()).isEqualTo("refresh-2");
    }

    @Test
    void aConnectErrorWithAnExpiredTokenReauthenticatesAndReconnects() throws Exception {
        // The access token expired 60 seconds ago, so the connect error must lead to a check, a
        // refresh and a second connect.
        userAuthSessionService.getUserAuthSession().setAccessToken(CloudFake.token(-60));
        userAuthSessionService.getUserAuthSession().setRefreshToken("refresh-1");

        socketIoService.connectSocket();

        String token = cloud.connectedTokens.poll(10, TimeUnit.SECONDS);
        assertThat(token).isNotNull();
        assertThat(cloud.requests).anyMatch(request -> request.startsWith("GET /registration/auth/authenticated"));
        assertThat(cloud.requests).anyMatch(request -> request.startsWith("POST /registration/auth/refresh"));
    }

    @Test
    void serverMessagesReachTheirServices(CapturedOutput output) throws Exception {
        userAuthSessionService.getUserAuthSession().setAccessToken(CloudFake.token(3600));
        assertThat(socketIoService.connectSocket().get(10, TimeUnit.SECONDS).getMessage()).isEqualTo("success");
        // The login is set only after connecting, before any events are sent.
        localProperties.setLogin("demo@example.com");

        cloud.emit("printer.PRINT_TASKS_QUEUED_EVENT", "{}");
        cloud.emit("printer.DESKTOP_PRINTER_CASH_DRAWER_OPEN_REQUESTED_EVENT", "{\"printer\":{\"name\":\"Bon80\"}}");
        cloud.emit("phone.DESKTOP_VOIP_CONNECTION_REQUESTED_EVENT", "{\"voip\":{\"id\":\"v1\",\"userName\":\"100\"}}");
        cloud.emit("phone.DESKTOP_VOIP_LIST_PROVIDED_EVENT", "{\"voipList\":[{\"id\":\"v2\",\"userName\":\"101\"}]}");
        cloud.emit("order-view.ORDER_PLACED_EVENT", "{\"orderId\":\"o1\",\"platformMetaData\":{\"platformType\":\"WEB\"}}");
        cloud.emit("cashdesk.CLIENT_MONITOR_ACTIVATED_EVENT", "{}");
        cloud.emit("cashdesk.CLIENT_MONITOR_DEACTIVATED_EVENT", "{}");
        cloud.emit("something.NOBODY_KNOWS", "{}");

        // At least two calls: one from connecting and one from PRINT_TASKS_QUEUED_EVENT.
        verify(printQueuePollService, timeout(3000).atLeast(2)).pollSoon();
        verify(cashDrawerService, timeout(3000)).openCashDrawer(argThat(request -> "Bon80".equals(request.getData().getPrinter().getName())));
        verify(sipClientService, timeout(3000)).processRegister(argThat(voip -> "100".equals(voip.getUserName())), eq(SipRequestType.SIP_CONFIG_REQUEST));
        verify(configurationActuatorService, timeout(3000)).registerProvidersWhenSipReady(argThat(list -> "101".equals(list.get(0).getUserName())));
        verify(orderSoundService, timeout(3000)).playNewOrderSignal(argThat(order -> "WEB".equals(order.getPlatformMetaData().getPlatformType())));
        verify(clientMonitorService, timeout(3000)).stopClientMonitor();
        verify(clientMonitorService, timeout(3000).times(2)).startClientMonitor();
        // verify only waits for the mocks, so the logging of the unknown event gets extra time
        // before the captured output is read.
        Thread.sleep(500);
        assertThat(output).contains("UNKNOWN EVENT: something.NOBODY_KNOWS");

        // A deleted user drops the socket. No mock signals this, so the test sleeps before
        // checking.
        cloud.emit("registration.DESKTOP_USER_DELETED", "{}");
        Thread.sleep(1000);
        assertThat(socketIoSessionService.getSocketSession().getSocket()).isEmpty();
    }

    @Test
    void aServerDisconnectIsReconnected() throws Exception {
        userAuthSessionService.getUserAuthSession().setAccessToken(CloudFake.token(3600));
        socketIoService.connectSocket().get(10, TimeUnit.SECONDS);
        // Clearing the tokens means the next token polled can only come from the reconnect.
        cloud.connectedTokens.clear();

        cloud.disconnectClients();

        verify(trayIcon, timeout(3000)).displayMessage(eq("Desktop Client"), eq("Disconnected"), any());
        // the back-off starts at 5 s with 30 % jitter
        assertThat(cloud.connectedTokens.poll(10, TimeUnit.SECONDS)).isNotNull();
    }
}
