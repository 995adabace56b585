package de.zendario.pizzaprocloud.desktopclient.service.printer.queue;

import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintTaskStatus;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.PrintTaskReportDto;

import org.springframework.stereotype.Service;

/**
 * Translates the outcome of a print work into the wire format of the server.
 */
@Service
public class PrintTaskReportMapper {

    private static final String PRINTED = "PRINTED";

    private static final String FAILED = "FAILED";

    /**
     * Creates a report of the outcome of a print work.
     *
     * @param status
     *            outcome of the print work
     * @param reason
     *            reason of the failure, otherwise {@code null}
     * @param submitted
     *            whether the payload was handed to the printer
     * @param deviceId
     *            id of this desktop client
     * @return report for the server
     */
    public PrintTaskReportDto reportOf(PrintTaskStatus status, String reason, boolean submitted, String deviceId) {
        // Every status other than DONE becomes FAILED and unconfirmed. sentToPrinter later decides
        // whether the journal may retry a FAILED print.
        return PrintTaskReportDto.builder()
                .deviceId(deviceId)
                .status(status == PrintTaskStatus.DONE ? PRINTED : FAILED)
                .reason(reason)
                .confirmed(status == PrintTaskStatus.DONE)
                .sentToPrinter(submitted)
                .printerConfirmationSupport(false)
                .build();
    }
}
