/*
 * One print request: its event, trace and task ids plus the job data. CachePrintJobs keys its
 * cache by the event id.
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
public class PrintRequestStartTaskDto {

    private String eventId;
    private String traceId;
    private String printTaskId;
    private PrintTaskRequestItem data;
}
