package de.zendario.pizzaprocloud.desktopclient.service.printer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.printer.cache.CachePrintJobs;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintRequestStartTaskDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintTaskRequestItem;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintTaskStatus;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrinterConfigItem;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.PrintQueueTaskStore;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.PrintTaskReportSender;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

class PrinterEnvironmentServiceTest {

    private final List<String> started = new CopyOnWriteArrayList<>();
    /**
     * A hand-advanced clock in nanoseconds is passed as nanos::get, so the timeouts depend only on
     * what the test adds.
     */
    private final AtomicLong nanos = new AtomicLong();
    /**
     * The mocked scheduler never runs anything itself. statusPoll() captures the scheduled poll so
     * a test can run it by hand.
     */
    private final ScheduledExecutorService statusExecutor = mock(ScheduledExecutorService.class);
    private final PrintTaskReportSender reportSender = mock(PrintTaskReportSender.class);
    private final ManualExecutor responses = new ManualExecutor();
    /**
     * The printer registry is static, so these names must not be used by other test classes. Each
     * test instance registers fresh printers with no jobs.
     */
    private final FakePrinter bon = FakePrinter.named("EnvBon");
    private final FakePrinter office = FakePrinter.named("EnvOffice");
    /**
     * This is one outcome for the next started job to report. It is cleared once reported, so
     * later jobs report nothing.
     */
    private PrintStatus failNext;
    private PrinterEnvironmentService service;

    private record PrintStatus(PrintTaskStatus status, String reason) {
    }

    // runs a task when it is given, or, when held, once run() is called
    private static final class ManualExecutor extends AbstractExecutorService {
        private final Queue<Runnable> held = new ArrayDeque<>();
        /**
         * The flag is not volatile, because it is only used on the test thread.
         */
        private boolean hold;

        @Override
        public void execute(Runnable command) {
            if (hold) {
                held.add(command);
            } else {
                command.run();
            }
        }

        void runHeld() {
            // The flag is cleared before draining, so a task submitted by a held task runs at once
            // instead of joining the queue.
            hold = false;
            while (!held.isEmpty()) {
                held.remove().run();
            }
        }

        @Override
        public void shutdown() {
        }

        @Override
        public List<Runnable> shutdownNow() {
            return List.of();
        }

        @Override
        public boolean isShutdown() {
            return false;
        }

        @Override
        public boolean isTerminated() {
            return false;
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) {
            return true;
        }
    }

    @BeforeEach
    void createService() {
        PrintJobCreator creator = new PrintJobCreator() {
            @Override
            public void startJob(javax.print.PrintService printService, PrintRequestStartTaskDto printTask,
                                 Runnable onSubmittedToPrinter, PrintJobOutcomeListener onOutcome) {
                started.add(printTask.getEventId());
                // Submission is always signalled. An outcome follows only when failNext is set;
                // otherwise the job stays in flight until a status poll ends it.
                onSubmittedToPrinter.run();
                if (failNext != null) {
                    onOutcome.report(failNext.status(), failNext.reason());
                    failNext = null;
                }
            }
        };
        // Every executor here, except the mocked scheduler, runs work on the calling thread unless
        // held. The effects of addPrintJob are therefore visible as soon as it returns.
        service = new PrinterEnvironmentService(mock(CachePrintJobs.class), new ObjectMapper(), creator,
                mock(PrinterReadinessReader.class), nanos::get, statusExecutor, name -> new ManualExecutor(), responses,
                reportSender, mock(PrintQueueTaskStore.class), mock(LocalProperties.class));
        // The receipt limit is 1 s and the page limit is 5 s. The timeout test adds 2 s and then 4
        // s more, 6 s in total, to cross each in turn.
        ReflectionTestUtils.setField(service, "maxJobDelay", 1_000);
        ReflectionTestUtils.setField(service, "maxPageJobDelay", 5_000);
    }

    private static PrintRequestStartTaskDto task(String id, String printer, SheetFormat format) {
        return PrintRequestStartTaskDto.builder().eventId(id).printTaskId(id)
                .data(PrintTaskRequestItem.builder().printData("x")
                        .printer(PrinterConfigItem.builder().name(printer).format(format).copies(1).build()).build())
                .build();
    }

    private Runnable statusPoll() {
        service.startStatusScheduler();
        ArgumentCaptor<Runnable> poll = ArgumentCaptor.forClass(Runnable.class);
        // This fails unless startStatusScheduler scheduled exactly one fixed-rate task.
        verify(statusExecutor).scheduleAtFixedRate(poll.capture(), anyLong(), anyLong(), any());
        return poll.getValue();
    }

    @Test
    void aPrinterTakesOneJobAtATimeAndTheNextStartsWhenTheSpoolerQueueIsEmpty() {
        Runnable poll = statusPoll();
        // One job is still in the spooler, so "a" is not finished and "b" must wait behind it.
        bon.queued = 1;
        service.addPrintJob(task("a", "EnvBon", SheetFormat.BON80));
        service.addPrintJob(task("b", "EnvBon", SheetFormat.BON80));
        poll.run();
        assertThat(started).containsExactly("a");

        bon.queued = 0;
        poll.run();

        verify(reportSender).record("a", PrintTaskStatus.DONE, "spooler queue empty after print call", true);
        assertThat(started).containsExactly("a", "b");
    }

    @Test
    void aPendingDuplicateIsIgnoredAndARetryWaitsUntilTheHeldAttemptIsReleased() {
        service.addPrintJob(task("a", "EnvBon", SheetFormat.BON80));
        // The second "a" arrives while the first is pending, so it is dropped without starting.
        service.addPrintJob(task("a", "EnvBon", SheetFormat.BON80));
        assertThat(started).containsExactly("a");

        PrintRequestStartTaskDto b = task("b", "EnvOffice", SheetFormat.A4);
        // Holding responses keeps the failure of "b" from being processed. The retry of "b"
        // therefore cannot start until runHeld().
        responses.hold = true;
        failNext = new PrintStatus(PrintTaskStatus.FAIL, "print job failed");
        service.addPrintJob(b);
        service.addPrintJob(task("b", "EnvOffice", SheetFormat.A4));
        assertThat(started).containsExactly("a", "b");

        responses.runHeld();
        assertThat(started).containsExactly("a", "b", "b");
        verify(reportSender).record("b", PrintTaskStatus.FAIL, "print job failed", true);
    }

    @Test
    void receiptsAndPagesTimeOutAfterTheirOwnDelays() {
        Runnable poll = statusPoll();
        bon.queued = 1;
        office.queued = 1;
        service.addPrintJob(task("receipt", "EnvBon", SheetFormat.BON80));
        service.addPrintJob(task("page", "EnvOffice", SheetFormat.A4));
        poll.run();

        // 2 s is past the 1 s receipt limit but not past the 5 s page limit.
        nanos.addAndGet(TimeUnit.SECONDS.toNanos(2));
        poll.run();
        verify(reportSender).record("receipt", PrintTaskStatus.FAIL, "print job still waiting in the printer queue, queued=1", true);
        verify(reportSender, never()).record(eq("page"), any(), any(), eq(true));

        // The total is now 6 s, which is past the page limit too.
        nanos.addAndGet(TimeUnit.SECONDS.toNanos(4));
        poll.run();
        verify(reportSender).record("page", PrintTaskStatus.FAIL, "print job still waiting in the printer queue, queued=1", true);
    }
}
