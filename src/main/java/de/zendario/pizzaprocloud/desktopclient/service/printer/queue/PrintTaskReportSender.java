package de.zendario.pizzaprocloud.desktopclient.service.printer.queue;

import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintTaskStatus;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.PrintTaskReportDto;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientResponseException;

/**
 * Delivers print work reports to the server's polling fallback.
 * <p>
 * A report is {@link #record recorded} locally first and delivered from there, so it is
 * retried until the server accepts or finally rejects it.
 */
@Service
@Slf4j
public class PrintTaskReportSender {

    /**
     * Client errors the server answers for good: retrying will never fix them.
     */
    private static final List<Integer> FINAL_REJECTIONS = List.of(400, 404, 409);

    /**
     * One named daemon thread runs every delivery, so deliveries never run in parallel.
     */
    private static final String DELIVERY_THREAD_NAME = "print-report-delivery";

    private final PrintQueueClient printQueueClient;

    private final PrintQueueTaskStore printQueueTaskStore;

    private final PrintTaskReportMapper printTaskReportMapper;

    private final LocalProperties localProperties;

    private final Executor deliveryExecutor;

    @Autowired
    public PrintTaskReportSender(
            PrintQueueClient printQueueClient,
            PrintQueueTaskStore printQueueTaskStore,
            PrintTaskReportMapper printTaskReportMapper,
            LocalProperties localProperties) {
        this(printQueueClient, printQueueTaskStore, printTaskReportMapper, localProperties,
                Executors.newSingleThreadExecutor(PrintTaskReportSender::deliveryThread));
    }

    /**
     * @param deliveryExecutor
     *            runs the deliveries off the calling thread
     */
    PrintTaskReportSender(
            PrintQueueClient printQueueClient,
            PrintQueueTaskStore printQueueTaskStore,
            PrintTaskReportMapper printTaskReportMapper,
            LocalProperties localProperties,
            Executor deliveryExecutor) {
        this.printQueueClient = printQueueClient;
        this.printQueueTaskStore = printQueueTaskStore;
        this.printTaskReportMapper = printTaskReportMapper;
        this.localProperties = localProperties;
        this.deliveryExecutor = deliveryExecutor;
    }

    private static Thread deliveryThread(Runnable runnable) {
        final Thread thread = new Thread(runnable, DELIVERY_THREAD_NAME);
        // A daemon thread does not hold up shutdown. Reports it did not send stay undelivered in
        // the journal for a later flush.
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Records the outcome of a print work so a finished print work is never lost, and
     * delivers it from the delivery thread.
     *
     * @param printTaskId
     *            id of the print work
     * @param status
     *            outcome of the print work
     * @param reason
     *            reason of the failure, otherwise {@code null}
     * @param submitted
     *            whether the payload was handed to the printer
     */
    public void record(String printTaskId, PrintTaskStatus status, String reason, boolean submitted) {
        // The report is persisted before any delivery is attempted. If the journal no longer holds
        // the id, nothing is stored and no flush sends it.
        printQueueTaskStore.complete(printTaskId,
                printTaskReportMapper.reportOf(status, reason, submitted, localProperties.getDeviceId()));
        // The flush sends every pending report, including older ones whose delivery failed.
        deliveryExecutor.execute(this::flushPending);
    }

    /**
     * Transfers one report to the server's polling fallback.
     * <p>
     * The report stays recorded unless the server accepted it or definitely rejected it: a
     * failed delivery is picked up by the next flush.
     *
     * @param printTaskId
     *            id of the print work
     * @param report
     *            the report to transfer
     */
    public void deliver(String printTaskId, PrintTaskReportDto report) {
        try {
            printQueueClient.report(printTaskId, report);
            // Marked only after the server answered. A crash between the two lines sends the
            // report again on the next flush.
            printQueueTaskStore.markDelivered(printTaskId);
            log.info("Print task {} reported to the server as {}, sentToPrinter={}, reason={}",
                    printTaskId, report.getStatus(), report.getSentToPrinter(), report.getReason());
        } catch (RestClientResponseException exception) {
            // Only 400, 404 and 409 are final. Every other status, including 5xx, is retried.
            if (FINAL_REJECTIONS.contains(exception.getRawStatusCode())) {
                log.error("Print task {} report is finally rejected with {}, dropping it", printTaskId, exception.getRawStatusCode());
                // Marking it delivered stops retries, and the journal entry stays until it
                // expires.
                printQueueTaskStore.markDelivered(printTaskId);
                return;
            }
            log.warn("Print task {} report is not delivered, status {}, retrying on the next poll", printTaskId, exception.getRawStatusCode());
        } catch (Exception exception) {
            // Network and other errors leave the report undelivered for the next flush.
            log.warn("Print task {} report is not delivered, retrying on the next poll", printTaskId, exception);
        }
    }

    /**
     * Transfers every report which could not be delivered yet.
     * <p>
     * Flushes never overlap and deliver report by report.
     */
    public synchronized void flushPending() {
        // The store hands out a copy, so each delivery updates the journal while this loop keeps
        // running.
        printQueueTaskStore.undeliveredReports().forEach(this::deliver);
    }
}
