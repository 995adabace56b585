package de.zendario.pizzaprocloud.desktopclient.service.printer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.DocumentMargin;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrinterSettingsDTO;

import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

class PdfBoxHtmlRendererTest {

    /**
     * 72 points per inch divided by 25.4 mm per inch. For example, 210 mm of A4 width is about
     * 595.3 points.
     */
    private static final float POINTS_PER_MM = 72 / 25.4f;
    private static final String PAGE = "<html><head><style><!--@page {}--></style></head><body><p>Bon 42</p></body></html>";

    private static PDRectangle pageSize(InputStream pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            // Checking the text first ensures the sheet size is read from a page that really holds
            // the receipt.
            assertThat(new PDFTextStripper().getText(document)).contains("Bon 42");
            return document.getPage(0).getMediaBox();
        }
    }

    @Test
    void pagesTakeTheirSheetSizeAndReceiptsTheirWidthAndContentHeight() throws Exception {
        PdfBoxHtmlRenderer renderer = new PdfBoxHtmlRenderer();

        PDRectangle a4 = pageSize(renderer.printByValues(PAGE, "p", SheetFormat.A4, null));
        assertThat(a4.getWidth()).isCloseTo(210 * POINTS_PER_MM, within(1f));
        assertThat(a4.getHeight()).isCloseTo(297 * POINTS_PER_MM, within(1f));

        PDRectangle threeInOne = pageSize(renderer.printByValues(PAGE, "p", SheetFormat.A4_3IN1, null));
        // The 3-in-1 sheet is expected to be 297 mm wide, which is the A4 height, so it lies
        // landscape.
        assertThat(threeInOne.getWidth()).isCloseTo(297 * POINTS_PER_MM, within(1f));

        PDRectangle receipt = pageSize(renderer.printByValues(PAGE, "p", SheetFormat.BON80, null));
        assertThat(receipt.getWidth()).isCloseTo(80 * POINTS_PER_MM, within(1f));
        // a short receipt is one millimetre longer than wide
        assertThat(receipt.getHeight()).isCloseTo(81 * POINTS_PER_MM, within(1f));
    }

    @Test
    void localSettingsGiveTheReceiptItsWidth() throws Exception {
        // The local width of 58 mm is expected to win over the 80 mm that BON80 gives.
        PrinterSettingsDTO settings = new PrinterSettingsDTO("p", "BON80", 58, new DocumentMargin(1, 0, 2, 3));

        PDRectangle receipt = pageSize(new PdfBoxHtmlRenderer().printByValues(PAGE, "p", SheetFormat.BON80, settings));

        assertThat(receipt.getWidth()).isCloseTo(58 * POINTS_PER_MM, within(1f));
    }
}
