package de.zendario.pizzaprocloud.desktopclient.service.printer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.zendario.pizzaprocloud.desktopclient.properties.FileReaderService;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class PrinterSettingsTest {

    @Test
    void printerSettingsAreReadFromPrinterSettingsJson() {
        FileReaderService reader = new FileReaderService() {
            @Override
            public String readFile(String fileName) {
                // Only printerSettings.json has content; every other file reads as null.
                return "printerSettings.json".equals(fileName)
                        ? "[{\"name\":\"Bon80\",\"format\":\"BON80\",\"width\":72.5,\"margin\":{\"top\":1,\"bottom\":2,\"left\":3,\"right\":4}}]"
                        : null;
            }
        };
        PrinterDimensionFactoryImpl factory = new PrinterDimensionFactoryImpl(reader);

        assertThat(factory.getPrinterSettings("Bon80").getWidth()).isEqualTo(72.5f);
        assertThat(factory.getPrinterSettings("Bon80").getMargin().getLeft()).isEqualTo(3f);
        // A printer name that is missing from the file gives null.
        assertThat(factory.getPrinterSettings("Office")).isNull();
        // A missing settings file also gives null rather than an exception.
        assertThat(new PrinterDimensionFactoryImpl(new FileReaderService() {
            @Override
            public String readFile(String fileName) {
                return null;
            }
        }).getPrinterSettings("Bon80")).isNull();
    }

    @Test
    void widthByFormat() throws IOException {
        FormatConstructor formats = new FormatConstructor();
        // Widths are in points. A4's 595 is about 210 mm, and A5's 420 is about 148 mm; both
        // receipt formats give 200.
        assertThat(formats.getWidthByTypeFormat(SheetFormat.BON80)).isEqualTo(200);
        assertThat(formats.getWidthByTypeFormat(SheetFormat.BON)).isEqualTo(200);
        assertThat(formats.getWidthByTypeFormat(SheetFormat.A4)).isEqualTo(595);
        assertThat(formats.getWidthByTypeFormat(SheetFormat.A5)).isEqualTo(420);
        // BON_ESCPOS has no width and fails with a checked IOException.
        assertThatThrownBy(() -> formats.getWidthByTypeFormat(SheetFormat.BON_ESCPOS)).isInstanceOf(IOException.class);
    }
}
