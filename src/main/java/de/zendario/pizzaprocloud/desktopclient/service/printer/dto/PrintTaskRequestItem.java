/*
 * Lombok data holder for one print job: the print data text, its media type and the printer
 * configuration.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrintTaskRequestItem {

    private String printData;
    private String mediaType;
    private PrinterConfigItem printer;
}
