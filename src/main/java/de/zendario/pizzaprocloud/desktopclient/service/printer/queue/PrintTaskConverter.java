package de.zendario.pizzaprocloud.desktopclient.service.printer.queue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintRequestStartTaskDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintTaskRequestItem;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrinterConfigItem;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.PrintTaskClaimDto;

import org.springframework.stereotype.Service;

/**
 * Converts a claimed print work from the polling fallback into the internal print work order.
 */
@Service
public class PrintTaskConverter {

    /**
     * Unknown properties are ignored, so printer fields that PrinterConfigItem lacks do not fail
     * the conversion.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Creates an internal print work order from a claimed print work.
     * <p>
     * The id of the print work doubles as event id and trace id.
     *
     * @param claim
     *            the claimed print work
     * @return the internal print work order
     */
    public PrintRequestStartTaskDto convert(PrintTaskClaimDto claim) {
        final PrintTaskRequestItem data = PrintTaskRequestItem.builder()
                .printData(claim.getPayload())
                .mediaType(claim.getMediaType())
                .printer(objectMapper.convertValue(claim.getPrinter(), PrinterConfigItem.class))
                .build();

        return PrintRequestStartTaskDto.builder()
                .eventId(claim.getPrintTaskId())
                .traceId(claim.getPrintTaskId())
                .printTaskId(claim.getPrintTaskId())
                .data(data)
                .build();
    }
}
