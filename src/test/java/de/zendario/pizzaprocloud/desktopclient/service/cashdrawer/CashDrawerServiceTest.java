package de.zendario.pizzaprocloud.desktopclient.service.cashdrawer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import de.zendario.pizzaprocloud.desktopclient.service.cashdrawer.dto.CashDrawerOpenRequest;
import de.zendario.pizzaprocloud.desktopclient.service.cashdrawer.dto.CashDrawerSetting;
import de.zendario.pizzaprocloud.desktopclient.service.cashdrawer.dto.Printer;
import de.zendario.pizzaprocloud.desktopclient.service.printer.FakePrinter;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class CashDrawerServiceTest {

    @Test
    void theDrawerGetsTheDefaultOrTheGivenCommandOnTheNamedPrinter() {
        FakePrinter drawer = FakePrinter.named("Drawer");
        CashDrawerService service = new CashDrawerService();

        service.openCashDrawer(CashDrawerOpenRequest.builder()
                .data(CashDrawerSetting.builder().printer(new Printer("Drawer")).build()).build());
        service.openCashDrawer(CashDrawerOpenRequest.builder()
                .data(CashDrawerSetting.builder().printer(new Printer("Drawer")).cashDrawerCommand(new String[] {"\u001bp\u00012x"}).build()).build());

        await().atMost(Duration.ofSeconds(5)).until(() -> drawer.rawJobs.size() == 2);
        assertThat(drawer.rawText(0)).isEqualTo("\u001bp\u00007y");
        assertThat(drawer.rawText(1)).endsWith("\u001bp\u00012x");
    }
}
