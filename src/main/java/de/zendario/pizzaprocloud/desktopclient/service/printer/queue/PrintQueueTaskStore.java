package de.zendario.pizzaprocloud.desktopclient.service.printer.queue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.PrintTaskReportDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.StoredTaskReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Local journal of the print work for the polling fallback.
 * <p>
 * Tracks the journal entries of the print work so a claimed task never leads to a second
 * print by this client, across restarts. Every state change is written to a file
 * atomically, before the next step relies on it.
 */
@Service
@Slf4j
public class PrintQueueTaskStore {

    /**
     * Status strings match the report statuses PRINTED and FAILED, which complete() copies into
     * the journal.
     */
    private static final String PRINTING = "PRINTING";

    private static final String FAILED = "FAILED";

    private static final String TEMPORARY_SUFFIX = ".tmp";

    private static final Duration MAX_TASK_AGE = Duration.ofHours(24);

    /**
     * Unknown properties are ignored, so a state file with extra fields still loads.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final File file;

    /**
     * Insertion order is kept, and put() on an existing id keeps its position.
     */
    private final Map<String, StoredTaskReport> records = new LinkedHashMap<>();

    @Autowired
    public PrintQueueTaskStore(@Value("${app.print.queue.state.file}") String path) {
        this.file = new File(path);
        // The journal is loaded before the first claim can consult it.
        load();
    }

    /**
     * Decides whether the print work may be printed in this run.
     * <p>
     * It may once it has no journal entry, or when the run that accepted it is gone. A failed
     * print work is retried only when the printer never received it, so an ambiguous print
     * cannot be duplicated.
     *
     * @param printTaskId
     *            id of the print work
     * @param startupId
     *            id of the current run
     * @return the local print decision
     */
    public synchronized LocalClaim claimLocally(String printTaskId, String startupId) {
        final StoredTaskReport known = records.get(printTaskId);
        if (known != null && PRINTING.equals(known.getStatus()) && known.isHandedToPrinter()
                && !startupId.equals(known.getStartupId())) {
            /*
             * Another run already handed the print to the printer: printing it again would
             * risk a duplicate print.
             */
            return LocalClaim.REPORT_UNKNOWN_OUTCOME;
        }
        // Not retryable means either still PRINTING in this run, or settled with a final outcome.
        // A settled entry answers with its stored report instead of a new print.
        if (known != null && !isRetryable(known, startupId)) {
            if (PRINTING.equals(known.getStatus())) {
                return LocalClaim.SKIP;
            }
            // Clearing delivered makes undeliveredReports() pick the stored report up again, but
            // only if the entry has one.
            records.put(printTaskId, known.toBuilder().delivered(false).build());
            persist();
            return LocalClaim.RESEND_REPORT;
        }
        // A fresh entry drops any earlier report and handedToPrinter flag, and its new timestamp
        // restarts the expiry.
        records.put(printTaskId, StoredTaskReport.builder()
                .status(PRINTING)
                .startupId(startupId)
                .updatedAtEpochMilli(Instant.now().toEpochMilli())
                .delivered(false)
                .build());
        // The claim is persisted before PRINT is returned, so a crash during the print still finds
        // it.
        persist();
        return LocalClaim.PRINT;
    }

    /**
     * Checks whether a known print work may be printed again.
     * <p>
     * A print still in progress in an older run, or a failure that never reached the
     * printer, is retried. A FAILED print the printer already received is not: a new
     * print would be a duplicate.
     *
     * @param known
     *            the journal entry of the print work
     * @param startupId
     *            id of the current run
     * @return whether the print work may run again
     */
    private boolean isRetryable(StoredTaskReport known, String startupId) {
        if (PRINTING.equals(known.getStatus())) {
            // An older run's PRINTING entry reaches here only when it was never handed to the
            // printer, because claimLocally handles that case first.
            return !startupId.equals(known.getStartupId());
        }
        return FAILED.equals(known.getStatus()) && !reachedThePrinter(known.getReport());
    }

    /**
     * Checks whether the print work reached a printer.
     *
     * @param report
     *            the report stored with the failure, or {@code null}
     * @return whether the payload was sent before the failure
     */
    private boolean reachedThePrinter(PrintTaskReportDto report) {
        // A missing report or a null sentToPrinter counts as not received.
        return report != null && Boolean.TRUE.equals(report.getSentToPrinter());
    }

    /**
     * Records that the print work already reached the printer.
     * <p>
     * A later run then reports the outcome as unknown instead of printing it again.
     *
     * @param printTaskId
     *            id of the print work
     * @param startupId
     *            id of the current run
     */
    public synchronized void markHandedToPrinter(String printTaskId, String startupId) {
        final StoredTaskReport known = records.get(printTaskId);
        // Without an entry, for example after expiry or an unreadable state file, nothing is
        // recorded.
        if (known == null) {
            return;
        }
        // Taking the current startupId makes a re-claim in this run SKIP, and in a later run
        // REPORT_UNKNOWN_OUTCOME.
        records.put(printTaskId, known.toBuilder().handedToPrinter(true).startupId(startupId).build());
        persist();
    }

    /**
     * Checks whether the print work is still printing and was already handed to a printer.
     *
     * @param printTaskId
     *            id of the print work
     * @return whether the payload must not be handed to the printer again
     */
    public synchronized boolean wasHandedToPrinter(String printTaskId) {
        final StoredTaskReport known = records.get(printTaskId);
        return known != null && PRINTING.equals(known.getStatus()) && known.isHandedToPrinter();
    }

    /**
     * Checks whether the print work has a final outcome.
     * <p>
     * Any status other than PRINTING counts, even if its report could not be delivered yet.
     *
     * @param printTaskId
     *            id of the print work
     * @return whether the print work must not be claimed anymore
     */
    public synchronized boolean isSettled(String printTaskId) {
        final StoredTaskReport known = records.get(printTaskId);
        return known != null && !PRINTING.equals(known.getStatus());
    }

    /**
     * Stores the outcome of a finished print work as a report still to be delivered.
     * <p>
     * Nothing is delivered from here.
     *
     * @param printTaskId
     *            id of the print work
     * @param report
     *            the report to transfer to the server
     */
    public synchronized void complete(String printTaskId, PrintTaskReportDto report) {
        final StoredTaskReport known = records.get(printTaskId);
        if (known == null) {
            log.warn("Print task {} finished with {} but the journal no longer holds it, the outcome is not reported", printTaskId, report.getStatus());
            return;
        }
        // handedToPrinter is carried over, and the status becomes the report's PRINTED or FAILED.
        records.put(printTaskId, known.toBuilder()
                .status(report.getStatus())
                .report(report)
                .delivered(false)
                .updatedAtEpochMilli(Instant.now().toEpochMilli())
                .build());
        persist();
    }

    /**
     * Marks a report as transferred.
     * <p>
     * Like the {@link #claimLocally entry of the print work}, the entry remains until it
     * expires.
     *
     * @param printTaskId
     *            id of the print work
     */
    public synchronized void markDelivered(String printTaskId) {
        final StoredTaskReport known = records.get(printTaskId);
        if (known == null) {
            return;
        }
        // The entry stays, so a later claim of the same id gets RESEND_REPORT instead of a print.
        records.put(printTaskId, known.toBuilder().delivered(true).build());
        persist();
    }

    /**
     * Provides the reports which could not be transferred yet.
     *
     * @return id of the print work and report, in journal order
     */
    public synchronized Map<String, PrintTaskReportDto> undeliveredReports() {
        // Returns a copy, so callers can deliver and mark entries without holding this lock.
        final Map<String, PrintTaskReportDto> pending = new LinkedHashMap<>();
        records.forEach((printTaskId, record) -> {
            // Entries still PRINTING have no report and are left out.
            if (!record.isDelivered() && record.getReport() != null) {
                pending.put(printTaskId, record.getReport());
            }
        });
        return pending;
    }

    /**
     * Removes the entries that were not updated for longer than {@link #MAX_TASK_AGE}.
     *
     * @param now
     *            the current time
     */
    public synchronized void dropExpired(Instant now) {
        final boolean removed = records.entrySet()
                .removeIf(entry -> entry.getValue().getUpdatedAtEpochMilli() < now.minus(MAX_TASK_AGE).toEpochMilli());
        // The file is rewritten only when something was removed.
        if (removed) {
            persist();
        }
    }

    private void load() {
        // A missing file means an empty journal.
        if (!file.exists()) {
            return;
        }
        try {
            // After a restart, the journal order is the HashMap's iteration order, not the written
            // order.
            records.putAll(objectMapper.readValue(file, new TypeReference<HashMap<String, StoredTaskReport>>() {}));
        } catch (IOException exception) {
            // The journal starts empty, and the next persist() replaces the unreadable file.
            log.error("Cannot read print queue state from {}", file.getPath(), exception);
        }
    }

    /**
     * Writes the state to the state file atomically.
     * <p>
     * The new state is written completely to a temporary file and only then replaces the
     * state file. A crash during the write leaves either the old or the new state intact,
     * never an unreadable one.
     */
    private void persist() {
        // The temporary file sits next to the state file, so the move stays on one file system as
        // ATOMIC_MOVE needs.
        final File temporaryFile = new File(file.getPath() + TEMPORARY_SUFFIX);
        try {
            final File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            final byte[] state = objectMapper.writeValueAsBytes(records);
            try (FileOutputStream stream = new FileOutputStream(temporaryFile)) {
                stream.write(state);
                stream.flush();
                // The sync forces the bytes to disk before the rename, so the renamed file is
                // never a partly written one.
                stream.getFD().sync();
            }
            // If the file system cannot move atomically, the move throws an IOException and the
            // old file stays.
            Files.move(temporaryFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            // The in-memory journal keeps the change even though the file does not.
            log.error("Cannot write print queue state to {}, the previous state is kept", file.getPath(), exception);
            temporaryFile.delete();
        }
    }
}
