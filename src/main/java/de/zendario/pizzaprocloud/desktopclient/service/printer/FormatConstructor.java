/*
 * Turns a sheet format into a width: receipt formats get 2.5 per millimetre of paper width, A4 and
 * A4_3IN1 get 595, A5 gets 420. Any other format throws IOException.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import java.io.IOException;

public class FormatConstructor {

  public int getWidthByTypeFormat(SheetFormat format) throws IOException {
    switch (format) {
      case BON100:
      case BON120:
      case BON80:
      case BON50:
      case BON:
        return (int) getWidth(format);
      case A4:
      case A4_3IN1:
        return 595;
      case A5:
        return 420;

      default:
        throw new IOException("Not found file format.");

    }
  }

  private long getWidth(SheetFormat format) {

    // BON50 gives round(2.5 × 50) = 125.
    return Math.round(2.5 * getBonWidth(format));
  }

  private int getBonWidth(SheetFormat format) throws NumberFormatException {
    if (SheetFormat.BON.equals(format)) {
      return 80;
    }

    String strFormat = format.toString();

    // The digits after the prefix are the width, so BON120 gives 120.
    if (strFormat.startsWith("BON")) {
      return Integer.parseInt(strFormat.substring(3));
    }

    return 80;
  }

}
