/*
 * Callback that receives the job id, resulting status, failure message and originating task when a
 * print job completes.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintRequestStartTaskDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintTaskStatus;

public interface PrintJobThreadListener {
    void completeJob(String jobId, PrintTaskStatus status, String failMessage, PrintRequestStartTaskDto printTask);
}
