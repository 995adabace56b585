package de.zendario.pizzaprocloud.desktopclient.service.printer;

import static org.assertj.core.api.Assertions.assertThat;

import de.zendario.pizzaprocloud.desktopclient.DesktopClientApplication;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestPrintTest {

    /**
     * The path is relative, so it lands in the working directory. It is deleted after each test so
     * a leftover file cannot configure a later run.
     */
    private static final Path PRINTER_SETTINGS = Path.of("local_printer.json");

    @AfterEach
    void removeSettings() throws Exception {
        Files.deleteIfExists(PRINTER_SETTINGS);
    }

    @Test
    void escposAndPdfPrintTheFileOnTheLocalPrinterWithoutStartingTheClient(@TempDir Path folder) throws Exception {
        FakePrinter printer = FakePrinter.named("TestPrinter");
        Path page = Files.writeString(folder.resolve("page.html"), PrintQueueJobTest.RECEIPT);

        Files.writeString(PRINTER_SETTINGS, "{\"name\":\"TestPrinter\",\"format\":\"BON80\",\"copies\":1,\"pageLayout\":{\"width\":576}}");
        DesktopClientApplication.main(new String[] {"-escpos", page.toString()});
        // The settings are rewritten between runs, so the -pdf run prints on A5 with margins
        // instead of as a receipt.
        Files.writeString(PRINTER_SETTINGS, "{\"name\":\"TestPrinter\",\"format\":\"A5\",\"copies\":1,\"pageLayout\":{\"top\":5,\"left\":5,\"right\":5,\"bottom\":5}}");
        DesktopClientApplication.main(new String[] {"-pdf", page.toString()});

        assertThat(printer.rawText(0)).contains("powered by Orderware");
        assertThat(printer.pageJobs).containsExactly("pages=1 ink=true");
        // A null context shows that both test-print modes returned without starting the
        // application context.
        assertThat(DesktopClientApplication.getContext()).isNull();
    }

    @Test
    void aMissingFileEndsWithAReadableError() {
        PrintStream error = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.err is swapped so the error text can be read back. The finally block restores it
        // even if main throws.
        System.setErr(new PrintStream(captured));
        try {
            DesktopClientApplication.main(new String[] {"-pdf", "no-such-page.html"});
        } finally {
            System.setErr(error);
        }
        assertThat(captured.toString()).contains("Test print failed: java.nio.file.NoSuchFileException: no-such-page.html");
        assertThat(DesktopClientApplication.getContext()).isNull();
    }
}
