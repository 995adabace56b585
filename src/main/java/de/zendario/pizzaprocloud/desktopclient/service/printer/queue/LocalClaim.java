package de.zendario.pizzaprocloud.desktopclient.service.printer.queue;

/**
 * Result of claiming a server task in the local store; it decides whether the poller prints, skips
 * or only reports.
 */
public enum LocalClaim {
    /** Newly added, start printing and report. */
    PRINT,
    /** Already printing locally, skip. */
    SKIP,
    /** Already settled locally, the report still has to reach the server. */
    RESEND_REPORT,
    /** Claimed before a restart with an unrecorded outcome; report the outcome without printing again. */
    REPORT_UNKNOWN_OUTCOME
}
