/*
 * Prints a PDF read from a stream on a given print service through an AWT PrinterJob and PDFBox.
 * Copies and sheet format come from the task's printer settings: A4_3IN1 is scaled to fit in
 * landscape, every other format prints at actual size in portrait, and A4 or A5 also pass a media
 * size. The caller's callback runs only after print returns.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintRequestStartTaskDto;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.Orientation;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;

@Slf4j
public class RegularPrintJob {

    /**
     * Public entry point that hands every argument straight to printStandardPage.
     */
    public void printPdfStandardJob(final PrintService configuredDevice, final InputStream htmlDocStream,
            final PrintRequestStartTaskDto printTask, final Runnable onSubmittedToPrinter)
            throws IOException, PrinterException, PrintException {
        printStandardPage(configuredDevice, htmlDocStream, printTask, onSubmittedToPrinter);
    }

    private void printStandardPage(final PrintService configuredDevice, final InputStream htmlDocStream,
            final PrintRequestStartTaskDto printTask, final Runnable onSubmittedToPrinter)
            throws IOException, PrinterException {
        // read Stream descr to PDF doc; the stream and the doc are closed also when printing fails
        try (htmlDocStream; PDDocument doc = PDDocument.load(htmlDocStream)) {
            // A new job for each call, so copies, service and pages are not shared between tasks.
            final PrinterJob job = createPrinterJob();
            // getData().getPrinter() must be non-null here and is read again below for the format.
            job.setCopies(printTask.getData().getPrinter().getCopies());
            job.setPrintService(configuredDevice);
            // A null format throws a NullPointerException at this equals call, before anything is
            // printed.
            if (printTask.getData().getPrinter().getFormat().equals(SheetFormat.A4_3IN1)) {
                job.setPrintable(new PDFPrintable(doc, Scaling.SCALE_TO_FIT));
                // In PDFPageable, false hides page borders and a dpi of 0 leaves the pages
                // unrasterized.
                job.setPageable(new PDFPageable(doc, Orientation.LANDSCAPE, false, 0));
            } else {
                job.setPrintable(new PDFPrintable(doc, Scaling.ACTUAL_SIZE));
                job.setPageable(new PDFPageable(doc, Orientation.PORTRAIT, false, 0));
            }
            printWithPageSize(job, printTask, onSubmittedToPrinter);
        }
    }

    /**
     * @return a new printer job.
     */
    protected PrinterJob createPrinterJob() {
        // Protected, so a subclass may return a different PrinterJob; by default it is the
        // platform's job.
        return PrinterJob.getPrinterJob();
    }

    private void printWithPageSize(final PrinterJob job, final PrintRequestStartTaskDto printTask,
            final Runnable onSubmittedToPrinter) throws PrinterException {
        final PrintRequestAttributeSet attr_set = new HashPrintRequestAttributeSet();
        // Example: format A5 takes this branch and adds ISO_A5, while BON80 or A4_3IN1 go to the
        // plain print() below without any media attribute.
        if (printTask.getData().getPrinter().getFormat().equals(SheetFormat.A4)
                || printTask.getData().getPrinter().getFormat().equals(SheetFormat.A5)) {
            if (printTask.getData().getPrinter().getFormat().equals(SheetFormat.A4)) {
                attr_set.add(MediaSizeName.ISO_A4);
            } else {
                attr_set.add(MediaSizeName.ISO_A5);
            }
            job.print(attr_set);
            // Runs only after job.print() returned; a PrinterException skips it.
            onSubmittedToPrinter.run();
        } else {
            // As in the branch above, an exception from print() skips the callback.
            job.print();
            onSubmittedToPrinter.run();
        }
    }

}
