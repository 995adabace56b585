package de.zendario.pizzaprocloud.desktopclient.service.printer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import de.zendario.pizzaprocloud.desktopclient.CloudFake;
import de.zendario.pizzaprocloud.desktopclient.service.auth.IUserAuthSessionService;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.PrintQueuePollService;

import java.awt.TrayIcon;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest
@ActiveProfiles("test")
class PrintQueueJobTest {

    static final String RECEIPT = "<html><head><style>body { font-size: 20px; }</style></head><body><p>1x Pizza 8,50 &euro;</p></body></html>";
    private static final CloudFake cloud = CloudFake.started();

    @MockBean
    private TrayIcon trayIcon;
    @Autowired
    private PrintQueuePollService printQueuePollService;
    @Autowired
    private IUserAuthSessionService userAuthSessionService;


    @DynamicPropertySource
    static void cloudAddress(DynamicPropertyRegistry registry) {
        registry.add("app.cloud.url", cloud::url);
        registry.add("app.print.queue.state.file", () -> "target/print-queue-" + System.nanoTime() + ".json");
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop();
    }

    static String task(String id, String printer) {
        String payload = Base64.getEncoder().encodeToString(RECEIPT.getBytes(StandardCharsets.UTF_8));
        return "{\"printTaskId\":\"" + id + "\",\"payload\":\"" + payload + "\",\"attempt\":1,\"printer\":" + printer + "}";
    }

    @Test
    void claimedTasksArePrintedOnTheirPrintersAndReported() throws InterruptedException {
        Thread.sleep(3000); // the job cache of an earlier run is replayed 2 s after the start
        FakePrinter receipts = FakePrinter.named("QueueBon");
        FakePrinter pages = FakePrinter.named("QueueOffice");
        userAuthSessionService.getUserAuthSession().setAccessToken(CloudFake.token(3600));
        cloud.claimAnswer = "{\"tasks\":["
                + task("t-bon", "{\"name\":\"QueueBon\",\"format\":\"BON80\",\"copies\":2,\"pageLayout\":{\"width\":576},\"cutMode\":\"PART\"}") + ","
                + task("t-page", "{\"name\":\"QueueOffice\",\"format\":\"A4\",\"copies\":1,\"pageLayout\":{\"top\":10,\"left\":10,\"right\":10,\"bottom\":10}}") + ","
                + task("t-none", "{\"name\":\"Nowhere\",\"format\":\"BON80\",\"copies\":1,\"pageLayout\":{}}") + "]}";

        printQueuePollService.pollNow();
        cloud.claimAnswer = "{\"tasks\":[]}";

        await().atMost(Duration.ofSeconds(20)).until(() -> cloud.requests.stream().filter(request -> request.contains("/status")).count() == 3);
        assertThat(cloud.requests).anyMatch(request -> request.startsWith("POST /print/printTasks/claim")
                && request.contains("{\"name\":\"QueueBon\",\"refId\":\"QueueBon\",\"default\":false}"));
        assertThat(cloud.requests).anyMatch(request -> request.startsWith("PUT /print/printTasks/t-bon/status")
                && request.contains("\"status\":\"PRINTED\"") && request.contains("\"confirmed\":true") && request.contains("\"sentToPrinter\":true"));
        assertThat(cloud.requests).anyMatch(request -> request.startsWith("PUT /print/printTasks/t-page/status") && request.contains("\"status\":\"PRINTED\""));
        assertThat(cloud.requests).anyMatch(request -> request.startsWith("PUT /print/printTasks/t-none/status")
                && request.contains("\"reason\":\"device not found\"") && request.contains("\"sentToPrinter\":false"));

        assertThat(receipts.rawJobs).hasSize(2);
        String receipt = receipts.rawText(0);
        assertThat(receipt).contains("\u001dv0").contains("powered by Orderware")
                .endsWith("\n\n\n\n\n\u001dV1\u001bp\u00007y");
        assertThat(pages.pageJobs).containsExactly("pages=1 ink=true");
    }
}
