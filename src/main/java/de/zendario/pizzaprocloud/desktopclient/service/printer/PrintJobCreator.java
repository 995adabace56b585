/*
 * Routes a print task by its printer's sheet format. Receipt formats go to EscposPrintJob once per
 * configured copy. A4, A5 and A4_3IN1 are rendered to PDF by PdfBoxHtmlRenderer and passed to
 * RegularPrintJob. Any other format is only logged. Checked IO and printing exceptions are logged
 * and rethrown as PrintClientException, keeping only the message.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintRequestStartTaskDto;

import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.InputStream;

import javax.print.PrintException;
import javax.print.PrintService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrintJobCreator {

  public void startJob(
      PrintService printService,
      PrintRequestStartTaskDto printTask,
      Runnable onSubmittedToPrinter,
      PrintJobOutcomeListener onOutcome)
      throws PrintClientException {
    log.info("PrintJobCreator start print job {} {}", printTask.getEventId(),
        printTask.getData().getPrinter().getName());
    try {

      SheetFormat sheetFormat = printTask.getData().getPrinter().getFormat();
      // A null format makes the switch throw NullPointerException, which the catch below does not
      // handle.
      switch (sheetFormat) {
        case BON_ESCPOS:
        case BON:
        case BON50:
        case BON80:
        case BON100:
        case BON120:
          // A copy count of zero or less prints nothing. Each copy renders again and calls
          // onSubmittedToPrinter again.
          int printCopies = printTask.getData().getPrinter().getCopies();

          for (int i = 0; i < printCopies; i++) {
            new EscposPrintJob().print(printTask, printService, onSubmittedToPrinter, onOutcome);

          }
          break;
        case A4:
        case A5:
        case A4_3IN1:
          InputStream pdfStream = new PdfBoxHtmlRenderer().htmlToPdf(printTask);
          // On the PDF path the outcome listener is not passed on.
          new RegularPrintJob().printPdfStandardJob(printService, pdfStream, printTask, onSubmittedToPrinter);
          break;
        default:
          log.error("Old print method is not already available");
          break;

      }
    } catch (IOException | PrinterException | PrintException exception) {
      log.error("exception in print: ", exception);
      throw new PrintClientException(exception.getMessage());
    }
  }

}
