/*
 * Polls the print server for print tasks on one background thread: every 10 s once started, and at
 * once through pollSoon. Each cycle drops expired local tasks, sends pending reports, then claims
 * tasks. The claim carries the active printer list only when that list has changed or 60 s have
 * passed since it was last sent. Each claimed task is then checked against the local task store to
 * decide whether to print it, skip it or report it again. The last-sent printer state carries over
 * between cycles. A poll is skipped while the session has no access token.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.queue;

import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.auth.IUserAuthSessionService;
import de.zendario.pizzaprocloud.desktopclient.service.printer.PrintDevice;
import de.zendario.pizzaprocloud.desktopclient.service.printer.PrinterDevicesService;
import de.zendario.pizzaprocloud.desktopclient.service.printer.PrinterEnvironmentService;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintTaskStatus;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.ActivePrinterDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.ClaimedPrintTasksDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.PrintTaskClaimDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.PrintTaskClaimRequestDto;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PrintQueuePollService {

    /**
     * This is a fixed delay, measured from the end of one poll to the start of the next; the first
     * poll runs 10 s after start.
     */
    private static final long POLL_INTERVAL_MS = 10_000L;
    /**
     * Interval after which the printer list is reported again even when it has not changed.
     */
    private static final Duration ACTIVE_PRINTERS_REPORT_INTERVAL = Duration.ofSeconds(60);

    private final PrintQueueClient printQueueClient;
    private final PrintQueueTaskStore printQueueTaskStore;
    private final PrintTaskReportSender printTaskReportSender;
    private final PrinterEnvironmentService printerEnvironmentService;
    private final PrinterDevicesService printerDevicesService;
    private final LocalProperties localProperties;
    private final IUserAuthSessionService userAuthSessionService;
    private final PrintTaskConverter printTaskConverter;
    /**
     * start, pollSoon and forceFullPrinterListOnNextPoll all hand their work to this one thread,
     * so the runs they submit never overlap.
     */
    private final ScheduledExecutorService pollExecutor;
    /**
     * Set once by the first start call, so the poll is scheduled only once.
     */
    private final AtomicBoolean started = new AtomicBoolean();

    @Value("${app.version}")
    private String appVersion;

    /** The printer list reported with the last claim call; null before the first report or when a full report is forced. */
    private List<ActivePrinterDto> lastSentPrinters;

    /** Local time of the last printer list reported to the server, null before the first successful claim. */
    private Instant lastPrintersSentAt;

    @Autowired
    public PrintQueuePollService(PrintQueueClient printQueueClient,
                                 PrintQueueTaskStore printQueueTaskStore,
                                 PrintTaskReportSender printTaskReportSender,
                                 PrinterEnvironmentService printerEnvironmentService,
                                 PrinterDevicesService printerDevicesService,
                                 LocalProperties localProperties,
                                 IUserAuthSessionService userAuthSessionService,
                                 PrintTaskConverter printTaskConverter) {
        this(
                printQueueClient, printQueueTaskStore, printTaskReportSender, printerEnvironmentService,
                printerDevicesService, localProperties, userAuthSessionService, printTaskConverter,
                Executors.newSingleThreadScheduledExecutor(pollThreadFactory())
        );
    }

    PrintQueuePollService(PrintQueueClient printQueueClient,
                          PrintQueueTaskStore printQueueTaskStore,
                          PrintTaskReportSender printTaskReportSender,
                          PrinterEnvironmentService printerEnvironmentService,
                          PrinterDevicesService printerDevicesService,
                          LocalProperties localProperties,
                          IUserAuthSessionService userAuthSessionService,
                          PrintTaskConverter printTaskConverter,
                          ScheduledExecutorService pollExecutor) {
        this.printQueueClient = printQueueClient;
        this.printQueueTaskStore = printQueueTaskStore;
        this.printTaskReportSender = printTaskReportSender;
        this.printerEnvironmentService = printerEnvironmentService;
        this.printerDevicesService = printerDevicesService;
        this.localProperties = localProperties;
        this.userAuthSessionService = userAuthSessionService;
        this.printTaskConverter = printTaskConverter;
        this.pollExecutor = pollExecutor;
    }

    /** Starts the periodic polling; repeated calls are ignored. */
    public void start() {
        if (!started.compareAndSet(false, true)) {
            log.warn("Print task queue polling is already running, the repeated start is ignored.");
            return;
        }
        // pollNow catches every Exception itself, because an exception that escapes a fixed-delay
        // task cancels all of its later runs.
        pollExecutor.scheduleWithFixedDelay(this::pollNow,
                POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    public void stop() {
        // Interrupts a poll in progress and discards queued pollSoon and reset tasks.
        pollExecutor.shutdownNow();
    }

    /** Triggers an immediate poll on the polling thread. */
    public void pollSoon() {
        // execute on a shut-down executor would throw RejectedExecutionException, so the request
        // is dropped here.
        if (pollExecutor.isShutdown()) {
            log.debug("Print task queue poll request ignored, polling is already shut down.");
            return;
        }
        pollExecutor.execute(this::pollNow);
    }

    /**
     * Makes the next claim call include the full printer list even when it has not changed.
     * The reset runs on the polling thread, after a poll in progress, so that poll cannot undo it.
     */
    public void forceFullPrinterListOnNextPoll() {
        if (!pollExecutor.isShutdown()) {
            // A null last list makes the next comparison count as changed, because the current
            // list is never null.
            pollExecutor.execute(() -> lastSentPrinters = null);
        }
    }

    /**
     * One polling cycle: drops expired local tasks, flushes pending reports, claims tasks -
     * together with the currently active printers - and processes the claimed tasks.
     * A failure is logged and the next scheduled poll still runs.
     */
    public void pollNow() {
        // Returns before any store, report or claim work. This check is outside the try block.
        if (userAuthSessionService.getUserAuthSession().getAccessToken() == null) {
            log.debug("Print task queue poll skipped, the desktop client has no authenticated session yet.");
            return;
        }
        try {
            printQueueTaskStore.dropExpired(Instant.now());
            printTaskReportSender.flushPending();
            // A null here sends the claim without a printer list.
            List<ActivePrinterDto> printersToSend = printersToSend();
            ClaimedPrintTasksDto claimed = printQueueClient.claim(PrintTaskClaimRequestDto.builder()
                    .deviceId(localProperties.getDeviceId())
                    .appVersion(appVersion)
                    .activePrinters(printersToSend)
                    .build());
            // The state is updated only after claim returns, so a failed claim leaves the old list
            // in place and the next poll sends the printers again.
            if (printersToSend != null) {
                lastSentPrinters = printersToSend;
                lastPrintersSentAt = Instant.now();
                log.info("Print queue poll reported {} printers to the server: {}",
                        printersToSend.size(), summaryOf(printersToSend));
            }
            if (claimed == null || claimed.getTasks() == null || claimed.getTasks().isEmpty()) {
                return;
            }
            log.info("Print queue poll claimed {} print tasks", claimed.getTasks().size());
            // Tasks are processed one at a time in server order. Each result says what the local
            // store decided for that task.
            List<LocalClaim> localClaims = claimed.getTasks().stream()
                    .map(this::processClaimedTask)
                    .collect(Collectors.toList());
            // A second flush sends reports recorded during this cycle, including unknown-outcome
            // failures, without waiting for the next poll.
            if (localClaims.contains(LocalClaim.RESEND_REPORT)) {
                printTaskReportSender.flushPending();
            }
        } catch (Exception exception) {
            log.error("Print task queue poll failed, the next poll remains scheduled.", exception);
        }
    }

    private LocalClaim processClaimedTask(PrintTaskClaimDto claim) {
        // The store decides from the task id and the current startup id, which is how tasks
        // claimed before a restart are told apart.
        LocalClaim localClaim = printQueueTaskStore.claimLocally(
                claim.getPrintTaskId(), localProperties.getDeviceStartupId());
        if (localClaim == LocalClaim.PRINT) {
            log.info("Print task {} claimed for printer {}, context {}, attempt {}",
                    claim.getPrintTaskId(), claim.getPrinterRefId(),
                    claim.getPrintContext(), claim.getAttempt());
            // Only this branch queues a print job; the other branches never print.
            printerEnvironmentService.addPrintJob(printTaskConverter.convert(claim));
        } else if (localClaim == LocalClaim.SKIP) {
            log.info("Print task {} is still printing locally, skipping", claim.getPrintTaskId());
        } else if (localClaim == LocalClaim.REPORT_UNKNOWN_OUTCOME) {
            log.info("Print task {} was handed to the printer before a restart, its outcome is unknown, "
                    + "resending the outcome instead of printing it again", claim.getPrintTaskId());
            // The task is recorded as FAIL rather than printed again, and RESEND_REPORT is
            // returned so that pollNow flushes it in this cycle.
            printTaskReportSender.record(claim.getPrintTaskId(), PrintTaskStatus.FAIL,
                    "handed to the printer before a restart, outcome unknown", true);
            return LocalClaim.RESEND_REPORT;
        } else {
            log.info("Print task {} is already settled locally, re-sending its stored report",
                    claim.getPrintTaskId());
        }
        return localClaim;
    }

    private String summaryOf(List<ActivePrinterDto> printers) {
        // For example, a default printer named Kitchen and a second printer named Bar give
        // "Kitchen (default), Bar".
        return printers.stream()
                .map(printer -> printer.getName() + (printer.isDefaultPrinter() ? " (default)" : ""))
                .collect(Collectors.joining(", "));
    }

    /**
     * The printer list to report with the current claim call, or null when the last reported
     * list is still current and not yet due for a periodic refresh.
     */
    private List<ActivePrinterDto> printersToSend() {
        List<PrintDevice> devices = printerDevicesService.getAllPrinters();
        // A null device list becomes an empty list, which is still compared and can still be sent.
        List<ActivePrinterDto> current = devices == null ? List.of()
                : devices.stream().map(this::activePrinterOf).collect(Collectors.toList());
        // This uses List.equals, so order and element equality of the DTOs decide whether the list
        // has changed.
        boolean changed = !current.equals(lastSentPrinters);
        // isBefore is strict. An unchanged list sent 30 s ago gives null, exactly 60 s ago still
        // gives null, and 61 s ago gives the list again.
        boolean due = lastPrintersSentAt == null
                || lastPrintersSentAt.plus(ACTIVE_PRINTERS_REPORT_INTERVAL).isBefore(Instant.now());
        return changed || due ? current : null;
    }

    private ActivePrinterDto activePrinterOf(PrintDevice device) {
        return ActivePrinterDto.builder()
                .name(device.getName())
                .defaultPrinter(device.isDefault())
                .refId(device.getName())
                .build();
    }

    private static ThreadFactory pollThreadFactory() {
        return runnable -> {
            Thread thread = new Thread(runnable, "print-queue-poll");
            // A daemon thread does not keep the JVM running at shutdown.
            thread.setDaemon(true);
            return thread;
        };
    }
}
