/*
 * Turns a print task's decoded HTML into an in-memory PDF with openhtmltopdf. A page width in
 * millimetres is taken from the sheet format or the printer's page layout, and an @page rule built
 * from it and the margins replaces a placeholder comment. A first, discarded render measures the
 * content height. A second render runs after the 1000mm placeholder height is replaced by that
 * height, or by a fixed height for the A4, A4_3IN1 and A5 formats. jsoup parses the HTML, and
 * W3CDom converts it to the DOM that the builder takes.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import com.openhtmltopdf.layout.Layer;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfBoxRenderer;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.DocumentMargin;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintRequestStartTaskDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrinterConfigItem;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrinterSettingsDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.FileSystems;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;

@Slf4j
public class PdfBoxHtmlRenderer {

  private Document html5ParseFromString(String htmlText) {
    // the XML prolog and inline DTD of the XHTML are not HTML5: parse from the html element on
    org.jsoup.nodes.Document doc = Jsoup.parse(htmlText.substring(Math.max(0, htmlText.indexOf("<html"))));

    return new W3CDom().fromJsoup(doc);
  }

  public InputStream htmlToPdf(PrintRequestStartTaskDto printJob) throws IOException {
    String htmlText = HtmlDecoder.getDecodedHtml(printJob.getData().getPrintData());

    PrinterSettingsDTO localSettings = getLocalSettings(printJob);

    // Discarding the settings makes the later steps fall back to the format argument and the
    // margins from marginCompensator.
    if (localSettings.getFormat() == null && localSettings.getWidth() <= 0) {
      localSettings = null;
    }

    return printByValues(
        htmlText,
        printJob.getData().getPrinter().getName(),
        printJob.getData().getPrinter().getFormat(),
        localSettings);
  }

  public InputStream printByValues(
      String htmlText, String printerName, SheetFormat format, PrinterSettingsDTO localSettings)
      throws IOException {
    float width = getWidth(format, localSettings);
    // Leaves the text unchanged when the placeholder comment is absent.
    String pagedHtmlText =
        htmlText.replace(
            "<!--@page {}-->", getPageSizes(width, htmlText, localSettings, format));
    // Measured on the 1000mm-tall page, so receipt content is laid out on one long page.
    float maxHeight = getMaxPdfHeight(pagedHtmlText);
    // The measured height replaces the placeholder height in the @page rule.
    Document doc =
        html5ParseFromString(
            pagedHtmlText.replace(
                "1000mm;", actualHeight(width, maxHeight, getActualFormat(localSettings, format)) + "mm;"));

    // Fixed directory used as the base for resolving relative resource references.
    String baseUri =
        FileSystems.getDefault().getPath("C:\\Users\\devuser\\git\\desktopclient").toUri().toString();

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    PdfRendererBuilder builder = new PdfRendererBuilder();

    // Only the three page formats get a default page size on the builder; receipts rely on the
    // @page size instead.
    if (getActualFormat(localSettings, format).equals(SheetFormat.A4)) {
      builder.useDefaultPageSize(210.0f, 297.0f, BaseRendererBuilder.PageSizeUnits.MM);
    } else if (getActualFormat(localSettings, format).equals(SheetFormat.A4_3IN1)) {
      builder.useDefaultPageSize(297.0f, 210.0f, BaseRendererBuilder.PageSizeUnits.MM);
    } else if (getActualFormat(localSettings, format).equals(SheetFormat.A5)) {
      builder.useDefaultPageSize(148.0f, 210.0f, BaseRendererBuilder.PageSizeUnits.MM);
    }
    builder.toStream(os);
    builder.withW3cDocument(doc, baseUri);
    builder.run();

    return new ByteArrayInputStream(os.toByteArray());
  }

  /**
   * With settings present, the stored format name is turned back into the enum, and an unknown
   * name throws IllegalArgumentException.
   */
  private SheetFormat getActualFormat(PrinterSettingsDTO localSettings, SheetFormat format) {
    if (localSettings != null) {
      return SheetFormat.valueOf(localSettings.getFormat());
    }
    return format;
  }

  /**
   * Receipts use the measured height but never go below width + 1. With width 80, a height of 60
   * becomes 81, and a height of 150 stays 150.
   */
  private float actualHeight(float width, float height, SheetFormat format) {
    if (format.equals(SheetFormat.A4)) {
      return 297.0f;
    }
    if (format.equals(SheetFormat.A4_3IN1)) {
      return 210.0f;
    }
    if (format.equals(SheetFormat.A5)) {
      return 210.0f;
    }

    if (height <= width) {
      return width + 1;
    }
    return height;
  }

  private float toFloat(double value) {
    return new BigDecimal(value).floatValue();
  }

  /**
   * The second margin value is always 0 here, whatever the layout holds.
   */
  private DocumentMargin completeMargine(PageLayout pageLayout) {
    return new DocumentMargin(
        toFloat(pageLayout.getTop()),
        0,
        toFloat(pageLayout.getLeft()),
        toFloat(pageLayout.getRight()));

  }

  /**
   * Fills the settings only when the printer has a format or a positive layout width. The format
   * is stored by name, and the width is stored only when it is not null. Otherwise an empty DTO
   * comes back, and htmlToPdf may discard it.
   */
  private PrinterSettingsDTO getLocalSettings(PrintRequestStartTaskDto printJob) {

    PrinterConfigItem printerConfig = printJob.getData().getPrinter();

    PrinterSettingsDTO result = new PrinterSettingsDTO();
    if (printerConfig.getFormat() != null || printerConfig.getPageLayout().getWidth() > 0) {
      result.setFormat(printerConfig.getFormat().toString());

      if (printerConfig.getPageLayout().getWidth() != null) {
        result.setWidth(toFloat(printerConfig.getPageLayout().getWidth()));
      }
      result.setMargin(completeMargine(printerConfig.getPageLayout()));
    }
    return result;
  }

  /**
   * An explicit positive local width wins. Otherwise the width of the format in the settings is
   * used. For BON50, a local width of 0 gives 50 and a local width of 72 gives 72.
   */
  private float getWidth(SheetFormat sheetFormat, PrinterSettingsDTO localSettings)
      throws IOException {

    float width = getPageWidth(sheetFormat);

    if (localSettings == null) {
      return width;
    }

    if (localSettings.getWidth() <= 0) {
      width = getPageWidth(SheetFormat.valueOf(localSettings.getFormat()));
    } else {
      width = localSettings.getWidth();
    }

    return width;
  }

  /**
   * Renders into a throwaway PDDocument and closes both the renderer and the document. The layout
   * tree is still read from the renderer afterwards, and the caller treats the result, divided by
   * 2.8, as millimetres.
   */
  private float getMaxPdfHeight(String inputHTML) throws IOException {
    Document htmlDoc = html5ParseFromString(inputHTML);

    PDDocument doc = new PDDocument();
    String baseUri =
        FileSystems.getDefault().getPath("C:\\Users\\devuser\\git\\desktopclient").toUri().toString();
    PdfRendererBuilder builder = new PdfRendererBuilder().withW3cDocument(htmlDoc, baseUri);
    builder.usePDDocument(doc);

    PdfBoxRenderer renderer = builder.buildPdfRenderer();
    try {
      renderer.createPDFWithoutClosing();
    } finally {
      // the renderer leaves the document it was given open
      renderer.close();
      doc.close();
    }

    return (float) (getLastPageYOffset(renderer) / 2.8);
  }

  /**
   * When more than one page was produced, the gap between the first child's outer margin corner
   * and its aggregate bounds heights is added to the deepest layer bottom. The sum is then
   * converted to the output device's length.
   */
  private float getLastPageYOffset(PdfBoxRenderer renderer) {
    Layer layer = renderer.getRootBox().getContainingLayer();
    int totalHeight = findMaxLayerY(layer);

    if (renderer.getRootBox().getContainingLayer().getPages().size() > 1) {
      totalHeight =
          (int)
              (totalHeight
                  + (float)
                  Math.abs(
                  renderer
                      .getRootBox()
                      .getChild(0)
                      .getPaintingInfo()
                      .getOuterMarginCorner()
                      .getHeight()
                      - renderer
                      .getRootBox()
                      .getChild(0)
                      .getPaintingInfo()
                      .getAggregateBounds()
                      .getHeight()));
    }

    return renderer.getOutputDevice().getDeviceLength(totalHeight);
  }

  /**
   * The bottom edge of each layer's master box, compared recursively with all its child layers; a
   * layer with no children counts its own bottom only.
   */
  private int findMaxLayerY(Layer layer) {
    int maxLayerY = layer.getMaster().getAbsY() + layer.getMaster().getHeight();

    int maxChildY =
        layer.getChildren().stream().mapToInt((item) -> findMaxLayerY(item)).max().orElse(0);

    return Math.max(maxChildY, maxLayerY);
  }

  /**
   * Any format not listed, A4 and BON_ESCPOS included, gives -1.
   */
  private float getPageWidth(SheetFormat sheetFormat) {

    float widthMm = 80;
    if (SheetFormat.BON.equals(sheetFormat) || SheetFormat.BON80.equals(sheetFormat)) {
      widthMm = 80;
      }else if(SheetFormat.BON50.equals(sheetFormat)) {
      widthMm = 50;
     } else if (SheetFormat.BON100.equals(sheetFormat)) {
      widthMm = 100;
      } else if (SheetFormat.BON120.equals(sheetFormat)) {
      widthMm = 120;
      } else if (SheetFormat.A5.equals(sheetFormat)) {
      widthMm = 148;
      } else if(SheetFormat.A4_3IN1.equals(sheetFormat)) {
      widthMm = 297;
      }else {
      widthMm = -1;
    }


    return widthMm;
  }

  /**
   * Widths over 180mm, such as A4_3IN1's 297, get margins only and keep the builder's page size.
   * An 80mm receipt gets "size: 80.0mm 1000mm;", and htmlToPdf later replaces the 1000mm.
   */
  private String getPageSizes(
      float width, String htmlText, PrinterSettingsDTO localSettings, SheetFormat format) {
    if (width > 180) {
      return "@page { " + getMargins(localSettings, format) + " }";
    } else {

      return "@page { " + getMargins(localSettings, format) + " size: " + width + "mm 1000mm; }";
    }
  }

  /**
   * With settings, all four margins come from the settings' margin. Without settings, all four
   * come from the format's defaults.
   */
  private String getMargins(PrinterSettingsDTO localSettings, SheetFormat format) {
    DocumentMargin margins =
        marginCompensator(localSettings == null ? format : SheetFormat.valueOf(localSettings.getFormat()));
    float marginRight =
        localSettings == null ? margins.getRight() : localSettings.getMargin().getRight();
    float marginLeft =
        localSettings == null ? margins.getLeft() : localSettings.getMargin().getLeft();
    float marginTop = localSettings == null ? margins.getTop() : localSettings.getMargin().getTop();
    float marginBottom =
        localSettings == null ? margins.getBottom() : localSettings.getMargin().getBottom();
    return "margin-left: "
        + marginLeft
        + "mm; margin-right: "
        + marginRight
        + "mm; margin-top: "
        + marginTop
        + "mm; margin-bottom: "
        + marginBottom
        + "mm; ";
  }

  /**
   * One fixed margin set for the three page formats, and another set, with one negative value, for
   * every other format.
   */
  private DocumentMargin marginCompensator(SheetFormat format) {

    if (SheetFormat.A4.equals(format) || SheetFormat.A5.equals(format) || SheetFormat.A4_3IN1.equals(format)) {
      return new DocumentMargin(3, 0, 2, 5);
    } else {
      return new DocumentMargin(0, 0, -1, 7);
    }
  }
}
