package de.zendario.pizzaprocloud.desktopclient.service.printer.queue;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintTaskStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

class PrintTaskReportSenderTest {

    private final PrintQueueClient client = mock(PrintQueueClient.class);

    @Test
    void aReportIsKeptUntilTheServerAcceptsItOrRejectsItForGood(@TempDir Path folder) {
        PrintQueueTaskStore store = new PrintQueueTaskStore(folder.resolve("state.json").toString());
        // Runnable::run makes the sender report on the calling thread, so the store can be checked
        // right after record().
        PrintTaskReportSender sender = new PrintTaskReportSender(client, store, new PrintTaskReportMapper(),
                mock(LocalProperties.class), Runnable::run);
        // The tasks are claimed first, so the store holds entries for the reports to attach to.
        store.claimLocally("retried", "run");
        store.claimLocally("rejected", "run");
        // A 5xx answer keeps the report for a later flush, while a 4xx answer such as 409 drops it
        // for good.
        doThrow(HttpServerErrorException.create(HttpStatus.BAD_GATEWAY, "", null, null, null)).when(client).report(eq("retried"), any());
        doThrow(HttpClientErrorException.create(HttpStatus.CONFLICT, "", null, null, null)).when(client).report(eq("rejected"), any());

        sender.record("retried", PrintTaskStatus.DONE, null, true);
        sender.record("rejected", PrintTaskStatus.FAIL, "device not found", false);
        assertThat(store.undeliveredReports()).containsOnlyKeys("retried");

        doNothing().when(client).report(eq("retried"), any());
        sender.flushPending();
        assertThat(store.undeliveredReports()).isEmpty();
        // The rejected report was still sent once, with the body the mapper builds from the same
        // status, message and flag.
        verify(client).report(eq("rejected"), eq(new PrintTaskReportMapper().reportOf(PrintTaskStatus.FAIL, "device not found", false, null)));
    }
}
