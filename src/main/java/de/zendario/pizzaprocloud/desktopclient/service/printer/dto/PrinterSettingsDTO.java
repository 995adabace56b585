/*
 * Lombok data holder describing a printer by name, a paper format string, a float width and its
 * margins.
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
public class PrinterSettingsDTO {

    private String name;
    private String format;
    private float width;
    private DocumentMargin margin;
}
