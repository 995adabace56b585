/*
 * Opens a cash drawer by sending ESC/POS output to the printer named in the request's setting.
 * openCashDrawer looks up the print device by that name, wraps it in an EscPos stream and hands
 * the stream to openCashDrawerIfNeeded, which writes either the configured command strings or
 * PrintUtil's default command. IOExceptions are logged and not rethrown, so callers get no failure
 * signal.
 */
package de.zendario.pizzaprocloud.desktopclient.service.cashdrawer;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.output.PrinterOutputStream;

import de.zendario.pizzaprocloud.desktopclient.service.cashdrawer.dto.CashDrawerOpenRequest;
import de.zendario.pizzaprocloud.desktopclient.service.cashdrawer.dto.CashDrawerSetting;
import de.zendario.pizzaprocloud.desktopclient.service.cashdrawer.dto.Printer;
import de.zendario.pizzaprocloud.desktopclient.util.PrintUtil;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class CashDrawerService implements ICashDrawerService {

    @Override
    public void openCashDrawer(CashDrawerOpenRequest cashDrawerOpenRequest) {
        try {
            log.info("start open cash drawer with: {}", cashDrawerOpenRequest);
            CashDrawerSetting cashDrawerSetting = cashDrawerOpenRequest.getData();
            Printer printer = cashDrawerSetting.getPrinter();
            // The try-with-resources closes the EscPos wrapper after the commands are written and
            // before the success message is logged.
            try (EscPos escpos = new EscPos(new PrinterOutputStream(PrintUtil.getDeviceByName(printer.getName())))) {
                openCashDrawerIfNeeded(cashDrawerSetting.getCashDrawerCommand(), escpos);
            }
            log.info("The cash drawer open command was successfully executed. {}", cashDrawerOpenRequest);
        } catch (IOException exception) {
            log.error(exception.getMessage(), exception);
        }
    }

    private void openCashDrawerIfNeeded(String[] cashDrawerCommand, EscPos escpos) throws IOException {
        // A null array means no custom command was configured, so PrintUtil's default is sent; an
        // empty array sends nothing at all.
        if (cashDrawerCommand == null) {
            PrintUtil.openCashDrawerWithDefaultCommand(escpos);
        }else {
            // Strings are written in array order with nothing added between them, so {"a","b"}
            // sends "a" then "b".
            for(String command: cashDrawerCommand) {
                escpos.write(command);
            }
        }
    }
}
