/*
 * Printing helpers: one looks up a print service by case-insensitive name, the other sends an
 * ESC/POS cash-drawer pulse.
 */
package de.zendario.pizzaprocloud.desktopclient.util;

import com.github.anastaciocintra.escpos.EscPos;

import java.io.IOException;
import java.util.stream.Stream;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrintUtil {
    public static PrintService getDeviceByName(String deviceName) {
        var printServices = PrintServiceLookup.lookupPrintServices(null, null);
        return printServices == null ?
                null : Stream
                .of(printServices)
                .parallel()
                .filter(device -> device.getName().toLowerCase().equals(deviceName.toLowerCase()))
                .findFirst()
                .orElse(null);
    }

    public static void openCashDrawerWithDefaultCommand(EscPos escpos) throws IOException {
        // ESC p (27, 112) requests a drawer pulse, 0 selects the first drawer connector, and 55
        // and 121 set the pulse on and off times.
        escpos.write(27)
                .write(112)
                .write(0)
                .write(55)
                .write(121);
    }
}
