/*
 * Lombok data object describing the outcome of a print task, built through its builder or either
 * constructor.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PrintTaskReportDto {
    private String deviceId;
    private String status;
    private String reason;
    /**
     * Boxed flags stay null, not false, when the builder leaves them unset.
     */
    private Boolean confirmed;
    private String printerStatus;
    private Boolean sentToPrinter;
    private Boolean printerConfirmationSupport;
}
