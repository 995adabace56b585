/*
 * Wraps a print task report with its storage state; toBuilder lets callers copy an entry and
 * change only some fields.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder(toBuilder = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StoredTaskReport {
    private String status;
    private String startupId;
    private long updatedAtEpochMilli;
    /**
     * Primitive flags and the timestamp default to false and zero when unset.
     */
    private boolean delivered;
    private boolean handedToPrinter;
    private PrintTaskReportDto report;
}
