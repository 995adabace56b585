package de.zendario.pizzaprocloud.desktopclient.service.printer;

import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintTaskStatus;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * Output stream whose bytes are printed as one job on the given printer. The
 * job runs on its own thread, reading the other end of a pipe.
 */
@Slf4j
public class PrinterStream extends PipedOutputStream {

    private static final String THREAD_NAME_PREFIX = "printer-stream-";

    private final Thread printThread;

    /**
     * @param printService printer the job will be printed on
     * @param onOutcome    receives failed or cancelled outcomes of the job
     * @throws IOException if the in-memory pipe cannot be established
     */
    public PrinterStream(PrintService printService, PrintJobOutcomeListener onOutcome) throws IOException {
        // Writes beyond the pipe's buffer block until the print thread reads them.
        PipedInputStream toPrinter = new PipedInputStream();
        connect(toPrinter);
        printThread = new Thread(() -> printOn(printService, toPrinter, onOutcome),
                THREAD_NAME_PREFIX + printService.getName());
        // If printing fails, close the stream so further writes fail instead of blocking.
        printThread.setUncaughtExceptionHandler((thread, trouble) -> abandon(trouble));
        // Started here, so the reading side is running before the first write.
        printThread.start();
    }

    @Override
    public void close() throws IOException {
        // Closing the write end ends the document that print() is reading.
        super.close();
        // When called from abandon() on the print thread, joining itself would never return.
        if (Thread.currentThread() == printThread) {
            return;
        }
        try {
            // Waits until print() has returned, so a finished close() means the job was handed to
            // the printer or failed.
            printThread.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for the printer thread to finish");
        }
    }

    private void printOn(PrintService printService, PipedInputStream toPrinter, PrintJobOutcomeListener onOutcome) {
        try {
            DocPrintJob printJob = printService.createPrintJob();
            printJob.addPrintJobListener(new OutcomeReporter(onOutcome));
            // AUTOSENSE leaves the print service to detect the format from the bytes. The pipe is
            // read until this stream is closed.
            printJob.print(new SimpleDoc(toPrinter, DocFlavor.INPUT_STREAM.AUTOSENSE, null), null);
        } catch (PrintException trouble) {
            // Rethrown unchecked so the uncaught exception handler runs abandon().
            throw new IllegalStateException(trouble);
        }
    }

    private void abandon(Throwable trouble) {
        log.error("printer did not accept the job, closing the printer stream: ", trouble);
        try {
            close();
        } catch (IOException closeTrouble) {
            log.error("could not close the printer stream: ", closeTrouble);
        }
    }

    /**
     * Reports failed and cancelled jobs to the outcome listener.
     */
    private static final class OutcomeReporter extends PrintJobAdapter {

        private final PrintJobOutcomeListener onOutcome;

        private OutcomeReporter(PrintJobOutcomeListener onOutcome) {
            this.onOutcome = onOutcome;
        }

        /**
         * Only failure and cancellation are reported; a completed job gets no call.
         */
        @Override
        public void printJobFailed(PrintJobEvent event) {
            onOutcome.report(PrintTaskStatus.FAIL, "print job failed");
        }

        @Override
        public void printJobCanceled(PrintJobEvent event) {
            onOutcome.report(PrintTaskStatus.FAIL, "print job canceled");
        }
    }
}
