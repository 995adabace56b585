package de.zendario.pizzaprocloud.desktopclient.service.printer.queue;

import static org.assertj.core.api.Assertions.assertThat;

import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.PrintTaskReportDto;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintQueueTaskStoreTest {

    @TempDir
    Path folder;

    /**
     * Each call opens a new store on the same file, so a second call stands in for a restart that
     * reads the persisted state.
     */
    private PrintQueueTaskStore store() {
        return new PrintQueueTaskStore(folder.resolve("state.json").toString());
    }

    private static PrintTaskReportDto report(String status, boolean sentToPrinter) {
        return PrintTaskReportDto.builder().status(status).sentToPrinter(sentToPrinter).build();
    }

    @Test
    void aTaskPrintsOnceARunAndIsRetriedByALaterRunOnlyWhileItNeverReachedThePrinter() {
        PrintQueueTaskStore store = store();
        assertThat(store.claimLocally("t1", "run-1")).isEqualTo(LocalClaim.PRINT);
        // A second claim in the same run is skipped, so a task prints at most once per run.
        assertThat(store.claimLocally("t1", "run-1")).isEqualTo(LocalClaim.SKIP);
        // A new run may print the task again, because it was not yet handed to the printer.
        assertThat(store.claimLocally("t1", "run-2")).isEqualTo(LocalClaim.PRINT);

        store.markHandedToPrinter("t1", "run-2");
        PrintQueueTaskStore afterRestart = store();
        assertThat(afterRestart.wasHandedToPrinter("t1")).isTrue();
        // Once the task was handed to the printer, a later run must not print it again and only
        // reports that the outcome is unknown.
        assertThat(afterRestart.claimLocally("t1", "run-3")).isEqualTo(LocalClaim.REPORT_UNKNOWN_OUTCOME);
    }

    @Test
    void settledTasksResendTheirReportUnlessTheFailureNeverReachedThePrinter() {
        PrintQueueTaskStore store = store();
        store.claimLocally("failed-early", "run-1");
        store.complete("failed-early", report("FAILED", false));
        store.claimLocally("failed-late", "run-1");
        store.complete("failed-late", report("FAILED", true));
        store.claimLocally("printed", "run-1");
        store.complete("printed", report("PRINTED", true));
        store.markDelivered("printed");
        // Only reports marked as delivered leave the undelivered set.
        assertThat(store.undeliveredReports()).containsOnlyKeys("failed-early", "failed-late");

        // A failure that never reached the printer is printed again, even within the same run.
        assertThat(store.claimLocally("failed-early", "run-1")).isEqualTo(LocalClaim.PRINT);
        assertThat(store.claimLocally("failed-late", "run-1")).isEqualTo(LocalClaim.RESEND_REPORT);
        assertThat(store.claimLocally("printed", "run-1")).isEqualTo(LocalClaim.RESEND_REPORT);
        assertThat(store().isSettled("printed")).isTrue();
        // Claiming "failed-early" again removes its old report, while resending puts "printed"
        // back among the undelivered reports.
        assertThat(store().undeliveredReports()).containsOnlyKeys("failed-late", "printed");
    }

    @Test
    void entriesExpireAfterADay() {
        PrintQueueTaskStore store = store();
        store.claimLocally("t1", "run-1");
        // 23 hours keeps the entry and 25 hours drops it, so expiry lies at about one day.
        store.dropExpired(Instant.now().plus(Duration.ofHours(23)));
        assertThat(store().claimLocally("t1", "run-1")).isEqualTo(LocalClaim.SKIP);
        store.dropExpired(Instant.now().plus(Duration.ofHours(25)));
        assertThat(store().claimLocally("t1", "run-1")).isEqualTo(LocalClaim.PRINT);
    }
}
