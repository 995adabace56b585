/*
 * Per-printer job settings read from JSON, where unknown fields are ignored; it nests the sheet
 * format, page layout and expert settings types.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.zendario.pizzaprocloud.desktopclient.service.printer.PageLayout;
import de.zendario.pizzaprocloud.desktopclient.service.printer.SheetFormat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrinterConfigItem {

    private String name;
    private SheetFormat format;
    /**
     * When no value is given, copies stays at the int default of zero.
     */
    private int copies;
    private PageLayout pageLayout;
    private ExpertSettings expertSettings;
    private String cutMode;
}
