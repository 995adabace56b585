/*
 * Runs print jobs so that each printer has at most one active job, and keeps every job recoverable
 * through a cache until it ends. addPrintJob registers a JobStatusToken by event id and in its
 * printer's queue, writes the cache, then startNextJob makes the queue head active and runs
 * processJob on that printer's own worker thread. processJob finds the device, checks readiness
 * and hands the job to PrintJobCreator, whose callbacks lead into markSubmitted and completeJob.
 * completeJob reports the outcome and schedules cache removal; finishJob frees the printer once
 * both the print call and the cache cleanup are done, then starts the next job and any deferred
 * retry. A one-second poll fails timed-out jobs, ends jobs whose spooler queue is empty and
 * restarts idle printers; all shared maps and token fields change only under this object's
 * monitor.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.printer.cache.CachePrintJobs;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintRequestStartTaskDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintTaskStatus;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.PrintQueueTaskStore;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.PrintTaskReportSender;
import de.zendario.pizzaprocloud.desktopclient.util.ThreadUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.standard.QueuedJobCount;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class PrinterEnvironmentService implements PrintJobThreadListener {
    /**
     * Each executor in stopExecutor gets this long to drain before it is forced down, so shutdown
     * can wait this long once per printer plus once for the response executor.
     */
    private static final int SHUTDOWN_TIMEOUT_SECONDS = 5;
    /**
     * Minimum gap between two held-printer warnings for the same job; it is compared in
     * nanoseconds after conversion from milliseconds.
     */
    private static final int TERMINAL_HOLD_LOG_PERIOD_MILLIS = 10_000;
    /**
     * Together with allowCoreThreadTimeOut, a printer's single worker thread ends after this many
     * idle seconds and is created again by its executor on the next job.
     */
    private static final int PRINT_EXECUTOR_IDLE_TIMEOUT_SECONDS = 60;
    private static final String PRINT_EXECUTOR_THREAD_NAME_PREFIX = "printer-worker-";
    static final String CONFLICTING_DUPLICATE_LOG =
        "conflicting duplicate print job {} acceptedPrinter={} requestedPrinter={}";
    static final String CALL_RETURNED_LOG =
        "print job lifecycle {} printer={} phase=CALL_RETURNED elapsedMs={}";
    static final String SPOOLER_QUEUE_LOG =
        "print job lifecycle {} printer={} phase=SPOOLER_QUEUE queued={}";
    static final String TERMINAL_LOG =
        "print job lifecycle {} printer={} phase=TERMINAL status={} reason={} callRunning={} sentToPrinter={} spoolerQueued={}";
    /**
     * timeoutReasonOf appends the last spooler count, so a job still showing three queued entries
     * fails with this text followed by 3.
     */
    private static final String QUEUE_WAIT_TIMEOUT_REASON =
        "print job still waiting in the printer queue, queued=";
    static final String TERMINAL_HELD_LOG =
        "print job lifecycle {} printer={} phase=TERMINAL_HELD status={} callRunning={} cacheCleanupComplete={} heldMs={}";

    private final CachePrintJobs cachePrintJobs;
    private final ObjectMapper objectMapper;

    /**
     * When false, the status poll never starts, so nothing times out, spooler counts are never
     * checked and idle printers are not restarted; jobs still start from addPrintJob and
     * finishJob.
     */
    @Value("${print.scheduler.enable}")
    private boolean isEnableScheduler;
    /**
     * Timeout in milliseconds for jobs whose format is not a page document; maxDelayOf picks
     * maxPageJobDelay for page documents.
     */
    @Value("${print.job.timeout.max}")
    private int maxJobDelay;
    @Value("${print.job.timeout.max.page}")
    private int maxPageJobDelay;

    /**
     * One thread runs the startup replay and then, once the replay has ended, the fixed-rate poll,
     * so the two never overlap.
     */
    private final ScheduledExecutorService statusExecutor;
    /**
     * Called at most once per printer name, through computeIfAbsent in printExecutorOf.
     */
    private final Function<String, ExecutorService> printExecutorFactory;
    /**
     * A single thread that runs cache removals and deferred retries, so neither runs inside
     * completeJob or finishJob.
     */
    private final ExecutorService responseExecutor;
    private final PrintJobCreator printJobCreator;
    private final PrinterReadinessReader printerReadinessReader;
    /**
     * Every elapsed time is a difference of two readings from this clock.
     */
    private final LongSupplier nanoTime;
    private final PrintTaskReportSender printTaskReportSender;
    private final PrintQueueTaskStore printQueueTaskStore;
    private final LocalProperties localProperties;
    /**
     * Serializes cache access; wherever both locks are held, cacheLock is taken before the
     * monitor, and finishJob hands retries to another thread so it never takes cacheLock while
     * holding the monitor.
     */
    private final Object cacheLock = new Object();

    /**
     * Maps each event id to its current attempt from registration until release; identity checks
     * against this map discard calls that belong to an attempt that has since been replaced.
     */
    private final Map<String, JobStatusToken> jobs = new HashMap<>();
    /**
     * Printer name to the single job currently holding that printer; startNextJob starts nothing
     * for a printer that has an entry here.
     */
    private final Map<String, JobStatusToken> activeJobs = new HashMap<>();
    /**
     * Per-printer FIFO of jobs not yet started; a printer's queue is created on its first job and
     * never removed.
     */
    private final Map<String, Queue<JobStatusToken>> tasks = new HashMap<>();
    private final Map<String, ExecutorService> printExecutors = new HashMap<>();
    // retries of an event whose previous attempt is terminal but not yet released
    private final Map<String, PrintRequestStartTaskDto> deferredRetries = new HashMap<>();

    private boolean stopped;
    /**
     * Poll interval in milliseconds.
     */
    private final int period = 1000;
    private Future<?> initialization;

    @Autowired
    public PrinterEnvironmentService(
        CachePrintJobs cachePrintJobs,
        ObjectMapper objectMapper,
        PrintTaskReportSender printTaskReportSender,
        PrintQueueTaskStore printQueueTaskStore,
        LocalProperties localProperties
    ) {
        // Wires the real collaborators: the system clock, a single-thread scheduler, one lazily
        // created executor per printer and a one-thread response executor.
        this(cachePrintJobs, objectMapper, new PrintJobCreator(), new PrinterReadinessReader(), System::nanoTime,
            Executors.newSingleThreadScheduledExecutor(),
            PrinterEnvironmentService::createPrintExecutor, Executors.newFixedThreadPool(1),
            printTaskReportSender, printQueueTaskStore, localProperties);
    }

    PrinterEnvironmentService(
        CachePrintJobs cachePrintJobs,
        ObjectMapper objectMapper,
        PrintJobCreator printJobCreator,
        PrinterReadinessReader printerReadinessReader,
        LongSupplier nanoTime,
        ScheduledExecutorService statusExecutor,
        Function<String, ExecutorService> printExecutorFactory,
        ExecutorService responseExecutor,
        PrintTaskReportSender printTaskReportSender,
        PrintQueueTaskStore printQueueTaskStore,
        LocalProperties localProperties
    ) {
        this.cachePrintJobs = cachePrintJobs;
        this.objectMapper = objectMapper;
        this.printJobCreator = printJobCreator;
        this.printerReadinessReader = printerReadinessReader;
        this.nanoTime = nanoTime;
        this.statusExecutor = statusExecutor;
        this.printExecutorFactory = printExecutorFactory;
        this.responseExecutor = responseExecutor;
        this.printTaskReportSender = printTaskReportSender;
        this.printQueueTaskStore = printQueueTaskStore;
        this.localProperties = localProperties;
    }

    @PostConstruct
    public void init() {
        // The replay runs on the status thread, so startup does not block on cache loading.
        initialization = statusExecutor.submit(this::replayLegacyCacheAndStartScheduler);
    }

    private void replayLegacyCacheAndStartScheduler() {
        // The replay begins two seconds after init returns.
        ThreadUtil.sleep(2 * 1000);

        try {
            Map<String, PrintRequestStartTaskDto> cachedTasks = cachePrintJobs.getCachedTasks();

            // A null result from the cache is treated like an empty one.
            if (cachedTasks != null) {
                cachedTasks.values().forEach(this::replayCachedJob);
            }
        } catch (IOException e) {
            log.error("Cannot load print tasks from cache: {}", e.getMessage());
        }

        if (isEnableScheduler) {
            startStatusScheduler();
        }
    }

    /**
     * Decides each cached task by its journal state: settled tasks are dropped, tasks already
     * handed to a printer before a restart are dropped and reported as failed, and all others are
     * queued again; tasks without a print task id are always queued again.
     */
    private void replayCachedJob(PrintRequestStartTaskDto printTask) {
        String printTaskId = printTask.getPrintTaskId();

        if (printTaskId != null && printQueueTaskStore.isSettled(printTaskId)) {
            log.info("print task {} is already settled in the print queue journal, dropping it from the cache instead of printing it again", printTaskId);
            forgetCachedJob(printTask);
        } else if (printTaskId != null && printQueueTaskStore.wasHandedToPrinter(printTaskId)) {
            log.info("print task {} was handed to the printer before a restart, its outcome is unknown, dropping it from the cache instead of printing it again", printTaskId);
            forgetCachedJob(printTask);
            // The final true is passed where reportOutcome passes the sent-to-printer flag.
            printTaskReportSender.record(printTaskId, PrintTaskStatus.FAIL, "handed to the printer before a restart, outcome unknown", true);
        } else {
            addPrintJob(printTask);
        }
    }

    /**
     * Removal failures are logged and not rethrown, so the replay moves on to the remaining tasks.
     */
    private void forgetCachedJob(PrintRequestStartTaskDto printTask) {
        synchronized (cacheLock) {
            try {
                cachePrintJobs.removeMessage(printTask);
            } catch (Exception e) {
                log.error("Cannot remove print task {} from cache.", printTask.getEventId(), e);
            }
        }
    }

    @PreDestroy
    public void shutdown() {
        // The poll and readiness reader stop first, so no timeout or queue check acts on jobs
        // while the executors drain.
        statusExecutor.shutdownNow();
        printerReadinessReader.shutdown();

        List<ExecutorService> printExecutorsToStop;
        synchronized (this) {
            // no print executor is handed out and no deferred retry starts after this
            stopped = true;
            deferredRetries.clear();
            // The executors are stopped outside the monitor because each may wait up to the
            // shutdown timeout, and a draining worker's finally block in processJob needs the
            // monitor.
            printExecutorsToStop = new ArrayList<>(printExecutors.values());
        }

        printExecutorsToStop.forEach(this::stopExecutor);
        // Stopped last, so jobs ending while the print executors drain can still schedule their
        // cache cleanup.
        stopExecutor(responseExecutor);
    }

    /**
     * Graceful shutdown first, forced after the timeout; if interrupted it forces the shutdown and
     * restores the thread's interrupt flag.
     */
    private void stopExecutor(ExecutorService executor) {
        executor.shutdown();

        try {
            if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Looks up all print services on each call and matches names case-insensitively; findFirst
     * keeps array order even on a parallel stream, so of two names differing only in case the
     * earlier one wins, and null means no match.
     */
    public PrintService getDeviceByName(String deviceName) {
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);

        if (services == null) {
            return null;
        }

        return Stream.of(services)
            .parallel()
            .filter(device -> device.getName().equalsIgnoreCase(deviceName))
            .findFirst()
            .orElse(null);
    }

    public void addPrintJob(PrintRequestStartTaskDto printTask) {
        String printerName = printTask.getData().getPrinter().getName();
        JobStatusToken job;
        synchronized (this) {
            if (jobs.containsKey(printTask.getEventId())) {
                JobStatusToken existing = jobs.get(printTask.getEventId());

                // Whichever branch runs, the new request is dropped here; a retry without a print
                // task id, or one arriving while the attempt is still running, is treated as a
                // duplicate and never deferred.
                if (existing.isTerminal() && printTask.getPrintTaskId() != null) {
                    // the retry starts once the terminal attempt has been released
                    deferRetry(existing, printTask);
                } else if (objectMapper.valueToTree(existing.printTask.getData())
                    .equals(objectMapper.valueToTree(printTask.getData()))) {
                    log.info("ignore pending duplicate print job {} to {}", printTask.getEventId(), printerName);
                } else {
                    log.warn(CONFLICTING_DUPLICATE_LOG, printTask.getEventId(), existing.printerName, printerName);
                }

                return;
            }

            // The job is registered before the cache write so a duplicate arriving during that
            // write is caught above; cacheReady stays false so startNextJob will not start it yet.
            log.info("add print job {} to {}", printTask.getEventId(), printerName);
            job = new JobStatusToken(printTask);
            jobs.put(printTask.getEventId(), job);
            tasks.computeIfAbsent(printerName, key -> new LinkedList<>()).add(job);
        }

        // cache writes are serialized on their own lock, outside the status lock
        synchronized (cacheLock) {
            try {
                // A failed cache write is only logged and the job still runs, but the replay after
                // a restart cannot find it.
                cachePrintJobs.addMessage(printTask);
            } catch (Exception e) {
                log.error("Cannot add print task {} to cache.", printTask.getEventId(), e);
            }

            synchronized (this) {
                // startNextJob checks only the queue head, so a later job whose cache write
                // finished first still waits behind an earlier one and queue order holds.
                job.cacheReady = true;
                startNextJob(printerName);
            }
        }
    }

    /**
     * Keeps only the newest retry per event id; finishJob starts it once the held attempt is
     * released.
     */
    private synchronized void deferRetry(JobStatusToken heldAttempt, PrintRequestStartTaskDto retry) {
        if (deferredRetries.put(retry.getEventId(), retry) != null) {
            log.info("replace deferred retry of print job {} to {} with the newer one",
                retry.getEventId(), retry.getData().getPrinter().getName());
        }

        log.info("defer retry of print job {} to {} behind the held attempt status={} callRunning={} cacheCleanupComplete={}",
            retry.getEventId(), retry.getData().getPrinter().getName(),
            heldAttempt.status, heldAttempt.callRunning, heldAttempt.cacheCleanupComplete);
    }

    /**
     * Starts the head of the printer's queue only when the printer is idle and the head's cache
     * write has finished.
     */
    private synchronized void startNextJob(String printerName) {
        Queue<JobStatusToken> printerQueue = tasks.get(printerName);

        if (activeJobs.containsKey(printerName) || printerQueue == null || printerQueue.isEmpty()
            || !printerQueue.peek().cacheReady) {
            return;
        }

        JobStatusToken job = printerQueue.remove();
        job.status = PrintTaskStatus.WAIT;
        // The job becomes active before it is handed to the executor, so a second call here cannot
        // start another job on the same printer.
        activeJobs.put(printerName, job);
        log.info("start print job {} to {}", job.printTask.getEventId(), printerName);

        try {
            printExecutorOf(printerName).execute(() -> processJob(job));
        } catch (RejectedExecutionException e) {
            // Rejection occurs after shutdown or when the executor no longer accepts work; the job
            // fails at once and is released through completeJob, since no call is running.
            completeJob(job, PrintTaskStatus.FAIL, "print executor unavailable");
        }
    }

    private static ExecutorService createPrintExecutor(String printerName) {
        // One thread and an unbounded queue per printer, with the printer name in the thread name.
        ThreadPoolExecutor printExecutor = new ThreadPoolExecutor(
            1,
            1,
            PRINT_EXECUTOR_IDLE_TIMEOUT_SECONDS,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            runnable -> new Thread(runnable, PRINT_EXECUTOR_THREAD_NAME_PREFIX + printerName)
        );
        printExecutor.allowCoreThreadTimeOut(true);
        return printExecutor;
    }

    /**
     * After shutdown this throws instead of creating a new executor, which startNextJob turns into
     * a failed job.
     */
    private synchronized ExecutorService printExecutorOf(String printerName) {
        if (stopped) {
            throw new RejectedExecutionException("printing is shut down");
        }

        return printExecutors.computeIfAbsent(printerName, printExecutorFactory);
    }

    private void processJob(JobStatusToken job) {
        synchronized (this) {
            // Between scheduling and running, the job may already have failed or been replaced on
            // its printer, and then nothing is printed.
            if (job.isTerminal() || activeJobs.get(job.printerName) != job) {
                return;
            }

            job.status = PrintTaskStatus.INPROCESS;
            // callRunning keeps finishJob from freeing the printer while this thread is still
            // inside the print call, and worker lets a timeout interrupt it.
            job.callRunning = true;
            job.worker = Thread.currentThread();
            job.startedAt = nanoTime.getAsLong();
        }
        log.info("print job lifecycle {} printer={} phase=CALL_STARTED", job.printTask.getEventId(), job.printerName);

        try {
            PrintService configuredDevice = getDeviceByName(job.printerName);

            if (configuredDevice == null) {
                completeJob(job, PrintTaskStatus.FAIL, "device not found");
            } else if (isStillRunning(job)) {
                String readinessFailure = printerReadinessReader.readProofOfFailure(configuredDevice, job.printerName);

                if (readinessFailure != null) {
                    completeJob(job, PrintTaskStatus.FAIL, readinessFailure);
                } else if (beginSubmission(job)) {
                    // The first callback records the hand-over and the second ends the job; if
                    // startJob returns without ending it, the job stays INPROCESS until the poll
                    // sees an empty spooler queue or the timeout.
                    printJobCreator.startJob(configuredDevice, job.printTask,
                        () -> markSubmitted(job),
                        (status, reason) -> completeJob(job, status, reason)
                    );
                }
            }
        } catch (Exception e) {
            log.error("print job lifecycle {} printer={} phase=CALL_FAILED",
                job.printTask.getEventId(), job.printerName, e);
            // completeJob ignores this when the job is already terminal, so an outcome set earlier
            // is kept.
            completeJob(job, PrintTaskStatus.FAIL, "print call failed");
        } finally {
            // This block always runs; a job that became terminal while the call was running is
            // released here, because completeJob skipped finishJob while callRunning was true.
            log.info(CALL_RETURNED_LOG,
                job.printTask.getEventId(), job.printerName,
                TimeUnit.NANOSECONDS.toMillis(nanoTime.getAsLong() - job.startedAt));
            synchronized (this) {
                job.callRunning = false;
                job.worker = null;

                if (job.isTerminal()) {
                    finishJob(job);
                }
            }
        }
    }

    private synchronized boolean isStillRunning(JobStatusToken job) {
        return !job.isTerminal();
    }

    private synchronized boolean beginSubmission(JobStatusToken job) {
        if (job.isTerminal()) {
            return false;
        }

        log.info("print job lifecycle {} printer={} phase=SUBMISSION_STARTED",
            job.printTask.getEventId(), job.printerName);
        job.submissionStarted = true;
        return true;
    }

    /**
     * Records the hand-over in the queue journal with this run's startup id, which replayCachedJob
     * later checks through wasHandedToPrinter after a restart.
     */
    private synchronized void markSubmitted(JobStatusToken job) {
        log.info("print job lifecycle {} printer={} phase=HANDED_TO_PRINTER",
            job.printTask.getEventId(), job.printerName);

        if (job.printTask.getPrintTaskId() != null) {
            printQueueTaskStore.markHandedToPrinter(job.printTask.getPrintTaskId(), localProperties.getDeviceStartupId());
        }

        job.submitted = true;
    }

    @Override
    public synchronized void completeJob(String taskId, PrintTaskStatus status, String message, PrintRequestStartTaskDto printTask) {
        JobStatusToken job = jobs.get(taskId);

        if (job != null && job.printTask == printTask) {
            completeJob(job, status, message);
        }
    }

    /**
     * Counts the job as sent to the printer only if markSubmitted has run.
     */
    private synchronized void completeJob(JobStatusToken job, PrintTaskStatus status, String message) {
        completeJob(job, status, message, job.submitted);
    }

    private synchronized void completeJob(JobStatusToken job, PrintTaskStatus status, String message, boolean sentToPrinter) {
        // The first completion of an attempt wins; later ones and those for replaced attempts
        // return here.
        if (jobs.get(job.printTask.getEventId()) != job || job.isTerminal()) {
            return;
        }

        job.status = status;
        job.terminalAt = nanoTime.getAsLong();
        // Starting the hold timer at the terminal time makes the first held warning appear one
        // hold period after the job ended.
        job.holdLoggedAt = job.terminalAt;
        reportOutcome(job.printTask, status, message, job.callRunning, sentToPrinter, job.spoolerQueued);

        try {
            responseExecutor.execute(() -> removeCachedJob(job));
        } catch (RejectedExecutionException e) {
            log.error("Cannot schedule cache cleanup for print task {}.", job.printTask.getEventId(), e);
            // If cleanup cannot be scheduled, the flag is set anyway, otherwise finishJob would
            // never free the printer.
            job.cacheCleanupComplete = true;
        }

        // With a print call still running, release is left to processJob's finally block.
        if (!job.callRunning) {
            finishJob(job);
        }
    }

    /**
     * Logs both outcome lines, then records the outcome in the report sender only for tasks that
     * have a print task id.
     */
    void reportOutcome(PrintRequestStartTaskDto printTask, PrintTaskStatus status, String reason, boolean callRunning, boolean submitted, Integer spoolerQueued) {
        log.info("job {} complete {}", printTask.getEventId(), status);
        log.info(TERMINAL_LOG, printTask.getEventId(), printTask.getData().getPrinter().getName(),
            status, reason, callRunning, submitted, spoolerQueued);

        String printTaskId = printTask.getPrintTaskId();

        if (printTaskId == null) {
            return;
        }

        printTaskReportSender.record(printTaskId, status, reason, submitted);
    }

    /**
     * Called after completion, after the print call returns and after cache cleanup; only the call
     * that finds all conditions met frees the printer, and released stops a second release.
     */
    private synchronized void finishJob(JobStatusToken job) {
        if (job.released || job.callRunning || !job.cacheCleanupComplete) {
            return;
        }

        job.released = true;
        // The two-argument removes change the maps only if they still point at this attempt.
        activeJobs.remove(job.printerName, job);
        // A queued job completed through the listener before it started is still in its queue and
        // leaves it here; for a started job this removal finds nothing.
        tasks.get(job.printerName).remove(job);
        jobs.remove(job.printTask.getEventId(), job);
        // The next queued job starts before the retry is scheduled, so the retry joins the queue
        // behind jobs already waiting for that printer.
        startNextJob(job.printerName);

        PrintRequestStartTaskDto retry = deferredRetries.remove(job.printTask.getEventId());

        if (retry != null) {
            try {
                // addPrintJob takes cacheLock, which must not be taken while the monitor is held,
                // so the retry runs on the response thread.
                responseExecutor.execute(() -> startDeferredRetry(retry));
            } catch (RejectedExecutionException e) {
                log.error("Cannot schedule deferred retry of print task {}.", retry.getEventId(), e);
            }
        }
    }

    /**
     * The released attempt is gone from jobs, so addPrintJob treats the retry as a new job.
     */
    private void startDeferredRetry(PrintRequestStartTaskDto retry) {
        synchronized (this) {
            if (stopped) {
                log.info("drop deferred retry of print job {}, printing is shut down", retry.getEventId());
                return;
            }
        }

        log.info("start deferred retry of print job {} to {}", retry.getEventId(), retry.getData().getPrinter().getName());
        addPrintJob(retry);
    }

    private void removeCachedJob(JobStatusToken job) {
        synchronized (cacheLock) {
            synchronized (this) {
                // An attempt that is already released or replaced is skipped, so its cache entry
                // is not removed a second time.
                if (jobs.get(job.printTask.getEventId()) != job) {
                    return;
                }
            }

            try {
                cachePrintJobs.removeMessage(job.printTask);
            } catch (Exception e) {
                log.error("Cannot remove print task {} from cache.", job.printTask.getEventId(), e);
            }

            synchronized (this) {
                job.cacheCleanupComplete = true;
                finishJob(job);
            }

        }
    }

    void startStatusScheduler() {
        // Polls start at once and repeat every period; the catch matters because a scheduled task
        // whose run throws gets no further runs.
        statusExecutor.scheduleAtFixedRate(
            () -> {
                try {
                    // Timeouts run first, so a job failed here is no longer INPROCESS when the
                    // spooler check runs in the same poll.
                    checkLongDelayedTaskPrinters();
                    checkFreePrinters();
                    startQueuedJobsForIdlePrinters();
                    logHeldPrinters();
                } catch (Exception e) {
                    log.error("Printer status poll failed; the next poll remains scheduled.", e);
                }
            },
            0,
            period,
            TimeUnit.MILLISECONDS
        );
    }

    /**
     * Warns about jobs that are terminal but whose printer is not yet freed, once per hold period
     * per job.
     */
    private synchronized void logHeldPrinters() {
        long now = nanoTime.getAsLong();

        // periodically logs jobs that are terminal but still hold their printer
        activeJobs.values().forEach(job -> {
            if (job.isTerminal() && now - job.holdLoggedAt >= TimeUnit.MILLISECONDS.toNanos(TERMINAL_HOLD_LOG_PERIOD_MILLIS)) {
                job.holdLoggedAt = now;
                log.warn(TERMINAL_HELD_LOG, job.printTask.getEventId(), job.printerName,
                    job.status, job.callRunning, job.cacheCleanupComplete,
                    TimeUnit.NANOSECONDS.toMillis(now - job.terminalAt));
            }
        });
    }

    private synchronized void startQueuedJobsForIdlePrinters() {
        // Goes over a copy of the printer names and starts any printer whose start was missed,
        // such as a head whose cache write finished while the printer was busy.
        new ArrayList<>(tasks.keySet()).forEach(this::startNextJob);
    }

    private void checkFreePrinters() {
        List<JobStatusToken> currentJobs;
        synchronized (this) {
            // Works on a snapshot, so device queries below run without the monitor.
            currentJobs = new ArrayList<>(activeJobs.values());
        }

        currentJobs.forEach(this::checkAvailableJob);
    }

    private void checkAvailableJob(JobStatusToken job) {
        synchronized (this) {
            // Checks only jobs past their print call; jobs waiting to start or still inside the
            // call are skipped.
            if (job.status != PrintTaskStatus.INPROCESS || job.callRunning) {
                return;
            }
        }

        try {
            PrintService device = getDeviceByName(job.printerName);

            if (device == null) {
                completeJob(job, PrintTaskStatus.FAIL, "device missing during queue check");
                return;
            }

            // getAttributes() reads the count anew; CUPS services answer getAttribute from their first reading
            QueuedJobCount queued = (QueuedJobCount) device.getAttributes().get(QueuedJobCount.class);

            if (queued != null) {
                // logged only when the count changes
                rememberSpoolerQueue(job, queued.getValue());

                // A count going 2, 1, 0 over three polls logs each value and ends the job as DONE
                // at 0.
                if (queued.getValue() == 0) {
                    completeJob(job, PrintTaskStatus.DONE, "spooler queue empty after print call");
                }
            }
        } catch (Exception e) {
            log.warn("print job lifecycle {} printer={} phase=QUEUE_CHECK_FAILED",
                job.printTask.getEventId(), job.printerName, e);
        }
    }

    private synchronized void rememberSpoolerQueue(JobStatusToken job, int queued) {
        // The null check comes first, so the Integer is unboxed only once a count exists.
        if (job.spoolerQueued == null || job.spoolerQueued != queued) {
            log.info(SPOOLER_QUEUE_LOG, job.printTask.getEventId(), job.printerName, queued);
        }

        job.spoolerQueued = queued;
    }

    private synchronized void checkLongDelayedTaskPrinters() {
        new ArrayList<>(activeJobs.values()).forEach(job -> {
            // Only INPROCESS jobs time out; for example, with a limit of 30000 a job fails on the
            // first poll at least 30 seconds after its call began.
            if (job.status == PrintTaskStatus.INPROCESS
                && nanoTime.getAsLong() - job.startedAt >= TimeUnit.MILLISECONDS.toNanos(maxDelayOf(job))) {
                log.info("found long task: {}", job.printTask.getEventId());
                // counts as sent to the printer once the submission has started
                completeJob(job, PrintTaskStatus.FAIL, timeoutReasonOf(job),
                    job.submitted || job.submissionStarted);
                // Failing the job first means the worker's finally block, once interrupted, sees a
                // terminal job and frees the printer.
                interruptStuckPrintCall(job);
            }
        });
    }

    private String timeoutReasonOf(JobStatusToken job) {
        return job.spoolerQueued == null
            ? "print outcome unknown after timeout"
            : QUEUE_WAIT_TIMEOUT_REASON + job.spoolerQueued;
    }

    /**
     * worker is set and cleared together with callRunning under the monitor, so it is non-null
     * whenever this passes the check.
     */
    private synchronized void interruptStuckPrintCall(JobStatusToken job) {
        if (!job.callRunning) {
            return;
        }

        log.warn("print job lifecycle {} printer={} phase=WORKER_INTERRUPTED thread={}",
            job.printTask.getEventId(), job.printerName, job.worker.getName());
        job.worker.interrupt();
    }

    /**
     * Picks the limit in milliseconds from the job's format.
     */
    private int maxDelayOf(JobStatusToken job) {
        return job.printTask.getData().getPrinter().getFormat().isPageDocument() ? maxPageJobDelay : maxJobDelay;
    }

    /**
     * State of one print attempt; its mutable fields are changed only under the service's monitor.
     */
    private static final class JobStatusToken {
        private final PrintRequestStartTaskDto printTask;
        private final String printerName;
        /**
         * Goes from IDLE to WAIT when started and to INPROCESS when its call begins; DONE or FAIL
         * can be reached from any of these.
         */
        private PrintTaskStatus status = PrintTaskStatus.IDLE;
        private Thread worker;
        private long startedAt;
        private long terminalAt;
        private long holdLoggedAt;
        private boolean cacheReady;
        private boolean submitted;
        private boolean submissionStarted;
        private boolean callRunning;
        private boolean released;
        private boolean cacheCleanupComplete;
        private Integer spoolerQueued;

        private JobStatusToken(PrintRequestStartTaskDto printTask) {
            this.printTask = printTask;
            this.printerName = printTask.getData().getPrinter().getName();
        }

        /**
         * DONE and FAIL are the only final states; once either is set, completeJob ignores further
         * outcomes.
         */
        private boolean isTerminal() {
            return status == PrintTaskStatus.FAIL || status == PrintTaskStatus.DONE;
        }
    }
}
