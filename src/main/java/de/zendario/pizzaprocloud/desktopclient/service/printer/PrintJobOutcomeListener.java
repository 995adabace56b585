/*
 * Callback that receives a print task status and a message. EscposPrintJob hands it to the printer
 * stream.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintTaskStatus;

@FunctionalInterface
public interface PrintJobOutcomeListener {

  void report(PrintTaskStatus status, String message);
}
