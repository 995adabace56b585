/*
 * Lists the print services known to the Java print API and flags the one that is the system
 * default.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class PrinterDevicesService {
    public List<PrintDevice> getAllPrinters() {
        final PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
        final PrintService defService = PrintServiceLookup.lookupDefaultPrintService();
        // A null lookup result yields null rather than an empty list; when there is no default
        // service, equals(null) is false, so no entry is flagged.
        return services == null ? null : Stream.of(services).
                map((device) -> new PrintDevice(device.getName(), device.equals(defService))).
                collect(Collectors.toList());

    }

}
