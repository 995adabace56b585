/*
 * Turns Base64 print data into XHTML. The MIME decoder tolerates line breaks in the input, the
 * bytes are read as UTF-8, and XhtmlConverter produces the final text.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import de.zendario.pizzaprocloud.desktopclient.service.printer.lib.XhtmlConverter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HtmlDecoder {

  public static String getDecodedHtml(String printData) throws IOException {
    String html = new String(Base64.getMimeDecoder().decode(printData), StandardCharsets.UTF_8);
    return XhtmlConverter.getXhtmlText(html);
  }
}
