package de.zendario.pizzaprocloud.desktopclient.service.printer;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.print.PrintService;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterState;
import javax.print.attribute.standard.PrinterStateReason;
import javax.print.attribute.standard.PrinterStateReasons;
import javax.print.attribute.standard.Severity;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads whether a device proves that it cannot print before a job goes to it.
 * Only attributes that prove failure count; whenever the state stays unknown,
 * printing goes ahead.
 *
 * Readings run on a small pool of daemon status readers with a timeout. Each
 * reading is named after its printer. Once all readers are busy, a further
 * reading is rejected and the job is printed without one.
 */
@Slf4j
public class PrinterReadinessReader {

    /**
     * A job waits at most this long, 1500 ms, for a reading before printing goes ahead.
     */
    static final long STATUS_TIMEOUT_MILLIS = 1500;
    /**
     * The bound keeps the number of potentially stuck readers small.
     */
    static final int STATUS_THREADS = 4;
    private static final String STATUS_THREAD_PREFIX = "printer-readiness";
    private static final String REFUSAL_PREFIX = "printer not ready: ";
    private static final long STATUS_THREAD_KEEP_ALIVE_SECONDS = 60;

    private final ExecutorService statusExecutor;
    private final long statusTimeoutMillis;

    public PrinterReadinessReader() {
        this(STATUS_THREADS, STATUS_TIMEOUT_MILLIS);
    }

    PrinterReadinessReader(int statusThreads, long statusTimeoutMillis) {
        // SynchronousQueue: a reading either gets a free reader at once or is rejected.
        // Idle readers expire after the keep-alive time.
        this.statusExecutor = new ThreadPoolExecutor(0, statusThreads,
                STATUS_THREAD_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new SynchronousQueue<>(), PrinterReadinessReader::statusThread);
        this.statusTimeoutMillis = statusTimeoutMillis;
    }

    /**
     * Daemon, so a reader stuck on a device never keeps the JVM from exiting.
     */
    private static Thread statusThread(Runnable task) {
        Thread thread = new Thread(task, STATUS_THREAD_PREFIX);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Interrupts running readings and accepts no new ones. A later readProofOfFailure is then
     * rejected at submit and returns null.
     */
    void shutdown() {
        statusExecutor.shutdownNow();
    }

    /**
     * Reads the readiness proof of a device. Only very clear failures are
     * returned. In any other case, printing will continue as before.
     *
     * @param device      device to be read out
     * @param printerName name of the printer, used for the reader thread name and logs
     * @return the proof of failure, or null when none is known
     */
    public String readProofOfFailure(PrintService device, String printerName) {
        Future<String> reading;
        try {
            reading = statusExecutor.submit(() -> proofOfFailure(device, printerName));
        } catch (Exception e) {
            // Pool full: all readers are busy, possibly stuck on devices; print without a reading.
            log.warn("printer readiness of {} was not read, no status reader was free, printing anyway", printerName);
            return null;
        }
        try {
            // The caller waits no longer than the timeout. A reader that ignores cancellation
            // keeps its thread, which is why the pool is bounded.
            return reading.get(statusTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // Drop the reading and restore the interrupt flag.
            reading.cancel(true);
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            // Covers both a timeout and a reading that threw. cancel(true) interrupts the reader
            // so its thread can be freed.
            reading.cancel(true);
            log.warn("printer readiness of {} stayed unknown, printing anyway", printerName, e);
            return null;
        }
    }

    private String proofOfFailure(PrintService device, String printerName) {
        Thread statusThread = Thread.currentThread();
        // The name shows which printer a stuck reader waits on, e.g. "printer-readiness-Kitchen".
        statusThread.setName(STATUS_THREAD_PREFIX + "-" + printerName);
        try {
            return provenFailureOf(device);
        } finally {
            // reset so the next reading does not show the previous printer's name
            statusThread.setName(STATUS_THREAD_PREFIX);
        }
    }

    private String provenFailureOf(PrintService device) {
        // Only reasons of ERROR severity count; reports and warnings never block printing.
        PrinterStateReasons reasons = device.getAttribute(PrinterStateReasons.class);
        if (reasons != null) {
            Set<PrinterStateReason> errorReasons = reasons.printerStateReasonSet(Severity.ERROR);
            if (!errorReasons.isEmpty()) {
                // Sorted so the same set of reasons always gives the same message.
                return REFUSAL_PREFIX + errorReasons.stream()
                        .map(PrinterStateReason::toString)
                        .sorted()
                        .collect(Collectors.joining(", "));
            }
        }
        // Comparing against the constant also covers a missing attribute (null), which proves
        // nothing.
        if (PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS.equals(device.getAttribute(PrinterIsAcceptingJobs.class))) {
            return REFUSAL_PREFIX + PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS;
        }
        if (PrinterState.STOPPED.equals(device.getAttribute(PrinterState.class))) {
            return REFUSAL_PREFIX + PrinterState.STOPPED;
        }
        return null;
    }
}
