/*
 * Looks up the stored settings for a printer by its name.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrinterSettingsDTO;

public interface PrinterDimensionFactory {
    PrinterSettingsDTO getPrinterSettings(final String printerName);
}
