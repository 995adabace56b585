/*
 * Prints one receipt on an ESC/POS printer through the given print service. The task's decoded
 * HTML goes into a temporary XHTML file, xhtmlrenderer's Java2DRenderer draws it as an image of
 * the layout width, and the image is dithered and written as a bitmap to an EscPos stream. Around
 * the image the job feeds top lines, writes a right-aligned footer, feeds bottom lines, cuts the
 * paper and may open the cash drawer. The submit callback runs once the image is written. The
 * outcome listener is handed to the printer stream. Protected hooks let subclasses replace
 * rendering, styling, stream creation and drawer handling.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.image.BitonalOrderedDither;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.GraphicsImageWrapper;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;

import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.ExpertSettings;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintRequestStartTaskDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrinterConfigItem;
import de.zendario.pizzaprocloud.desktopclient.service.printer.lib.ImageHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.print.PrintService;

import org.xhtmlrenderer.swing.Java2DRenderer;

public class EscposPrintJob {

  public void print(
      PrintRequestStartTaskDto printTask,
      PrintService printService,
      Runnable onSubmittedToPrinter,
      PrintJobOutcomeListener onOutcome)
      throws IOException {
    // deleteOnExit is a fallback for when rendering throws before the explicit delete below.
    File temp = File.createTempFile("tmp_espos_file", ".xhtml");
    temp.deleteOnExit();
    try (OutputStream tmpStreamXhtml = new FileOutputStream(temp)) {
      String html = HtmlDecoder.getDecodedHtml(printTask.getData().getPrintData());
      tmpStreamXhtml.write(html.getBytes(StandardCharsets.UTF_8));
    }

    // The renderer loads the document by URL, and the file's directory is passed as the base for
    // relative references.
    String tmpFileURL = temp.toURI().toURL().toExternalForm();
    String tmpBaseURL = temp.getParent();

    PrinterConfigItem printerConfigItem = printTask.getData().getPrinter();
    PageLayout pageLayout = printerConfigItem.getPageLayout();

    // Without a layout width the receipt is 576 pixels wide. The same truncated width sizes both
    // the rendered image and the ImageHelper, so a width of 512.7 becomes 512 in both.
    double width = pageLayout.getWidth() == null ? 576 : pageLayout.getWidth();
    BufferedImage image = renderReceipt(tmpFileURL, tmpBaseURL, (int) width);
    // rendered: the file is not needed any more, a long running client would pile them up
    temp.delete();

    ExpertSettings expertSettings = printerConfigItem.getExpertSettings();

    // Closing the EscPos at the end of this block also closes the PrinterStream it wraps.
    try (EscPos escpos = createEscpos(printService, onOutcome)) {
      escpos.setCharacterCodeTable(EscPos.CharacterCodeTable.CP858_Euro);

      // A missing top becomes -1, which fails the range check, so no feed is sent. A value of 2.9
      // feeds 2 lines, because feed takes a single byte count of 1 to 255.
      double nLinesFromTop = pageLayout.getTop() == null ? -1 : pageLayout.getTop();
      if (nLinesFromTop >= 1 && nLinesFromTop <= 255) {
        escpos.feed((int) nLinesFromTop);
      }

      // The graphics wrapper is used only when the expert settings ask for it. In every other
      // case, including when there are no settings, the raster bit image wrapper is used, and both
      // paths use ordered dithering.
      if (expertSettings != null && expertSettings.isGraphicsImageWrapper()) {
        new ImageHelper((int) width, 48)
            .write(escpos, new CoffeeImageImpl(image), new GraphicsImageWrapper(), new BitonalOrderedDither());

      } else {
        new ImageHelper((int) width, 48)
            .write(
                escpos,
                new CoffeeImageImpl(image),
                new RasterBitImageWrapper(),
                new BitonalOrderedDither());
      }
      // Runs after the image bytes are written to the stream, but before the footer, the cut and
      // the drawer command.
      onSubmittedToPrinter.run();
      escpos.feed(1);
      changeEscpos(escpos);
      escpos.writeLF("powered by Orderware");

      // When bottom is missing or outside 1 to 255, the fallback is 5 lines of feed.
      double nLinesFromBottom = pageLayout.getBottom() == null ? -1 : pageLayout.getBottom();
      if (nLinesFromBottom >= 1 && nLinesFromBottom <= 255) {
        escpos.feed((int) nLinesFromBottom);
      } else {
        escpos.feed(5);
      }
      // Only the exact string "PART" gives a partial cut. Null or any other value gives a full
      // cut.
      if (printerConfigItem.getCutMode() != null && "PART".equals(printerConfigItem
          .getCutMode())) {
        escpos.cut(EscPos.CutMode.PART);
      } else {
        escpos.cut(EscPos.CutMode.FULL);
      }
      openCashDrawerIfNeeded(expertSettings, escpos);
    }
    // In debug mode the rendered image is saved as a PNG named after the printer, in the working
    // directory, after the stream is closed.
    if (expertSettings != null && expertSettings.isDebug()) {
      ImageIO.write(image, "png", new File(printerConfigItem.getName() + ".png"));
    }

  }

  /**
   * With no expert settings, the default drawer command is always sent. With settings, a command
   * is sent only when isCashDrawerOpen is set: the custom strings are written in order, and the
   * default is used only when the array is null. An empty array writes nothing.
   */
  protected void openCashDrawerIfNeeded(ExpertSettings expertSettings, EscPos escpos)
      throws IOException {
    if (expertSettings == null) {
      openCashDrawerWithDefaultCommand(escpos);

    } else {
      if (expertSettings.isCashDrawerOpen()) {
        String[] cashDrawerCommand = expertSettings.getCashDrawerCommand();
        if (cashDrawerCommand != null) {
          for (String command : cashDrawerCommand) {
            escpos.write(command);
          }
        } else {
          openCashDrawerWithDefaultCommand(escpos);
        }
      }
    }

  }

  private void openCashDrawerWithDefaultCommand(EscPos escpos) throws IOException {
    // Fixed five-byte sequence, written as raw bytes.
    escpos.write(0x1B).write(0x70).write(0x00).write(0x37).write(0x79);
  }

  /**
   * Changes the shared style, so the footer text that follows prints at normal size and
   * right-aligned.
   */
  protected void changeEscpos(EscPos escpos) {
    escpos
        .getStyle()
        .setFontSize(Style.FontSize._1, Style.FontSize._1)
        .setJustification(EscPosConst.Justification.Right);
  }

  protected BufferedImage renderReceipt(String tmpFileURL, String tmpBaseURL, int width) {

    Java2DRenderer html2PngRenderer = new Java2DRenderer(tmpFileURL, tmpBaseURL, width);
    return html2PngRenderer.getImage();
  }

  protected EscPos createEscpos(PrintService printService, PrintJobOutcomeListener onOutcome) throws IOException {

    return new EscPos(new PrinterStream(printService, onOutcome));
  }

}
