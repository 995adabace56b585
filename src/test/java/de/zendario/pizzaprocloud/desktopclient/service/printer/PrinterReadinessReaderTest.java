package de.zendario.pizzaprocloud.desktopclient.service.printer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.print.PrintService;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterState;
import javax.print.attribute.standard.PrinterStateReason;
import javax.print.attribute.standard.PrinterStateReasons;
import javax.print.attribute.standard.Severity;

import org.junit.jupiter.api.Test;

class PrinterReadinessReaderTest {

    private final PrinterReadinessReader reader = new PrinterReadinessReader();

    @Test
    void onlyErrorsRefusalsAndAStoppedPrinterProveFailure() {
        PrintService device = mock(PrintService.class);
        PrinterStateReasons reasons = new PrinterStateReasons();
        // A warning is not proof of failure, so a null result lets the print go ahead.
        reasons.put(PrinterStateReason.TONER_LOW, Severity.WARNING);
        when(device.getAttribute(PrinterStateReasons.class)).thenReturn(reasons);
        assertThat(reader.readProofOfFailure(device, "p")).isNull();

        // An error-level reason is proof of failure, and it is named in its keyword form.
        reasons.put(PrinterStateReason.MEDIA_EMPTY, Severity.ERROR);
        assertThat(reader.readProofOfFailure(device, "p")).isEqualTo("printer not ready: media-empty");

        PrintService refusing = mock(PrintService.class);
        // The other attributes of this mock return null, so only the refusal can cause the
        // failure.
        when(refusing.getAttribute(PrinterIsAcceptingJobs.class)).thenReturn(PrinterIsAcceptingJobs.NOT_ACCEPTING_JOBS);
        assertThat(reader.readProofOfFailure(refusing, "p")).isEqualTo("printer not ready: not-accepting-jobs");

        PrintService stopped = mock(PrintService.class);
        when(stopped.getAttribute(PrinterState.class)).thenReturn(PrinterState.STOPPED);
        assertThat(reader.readProofOfFailure(stopped, "p")).isEqualTo("printer not ready: stopped");
    }

    @Test
    void aReadingThatTakesTooLongLetsThePrintGoAhead() {
        PrinterReadinessReader oneReader = new PrinterReadinessReader(1, 100);
        PrintService stuck = mock(PrintService.class);
        // The reading blocks for 10 s. The assertion below holds only if the reader gives up and
        // returns null rather than waiting.
        when(stuck.getAttribute(PrinterStateReasons.class)).thenAnswer(invocation -> {
            Thread.sleep(10_000);
            return null;
        });
        assertThat(oneReader.readProofOfFailure(stuck, "stuck")).isNull();
        oneReader.shutdown();
    }
}
