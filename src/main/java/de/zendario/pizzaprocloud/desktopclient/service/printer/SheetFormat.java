/*
 * Sheet formats a print task can request; A4, A5 and A4_3IN1 count as page documents.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

public enum SheetFormat {
    A4, A5, BON, BON80, BON50, BON100, BON120, BON_ESCPOS, A4_3IN1;

    public boolean isPageDocument() {
        return this == A4 || this == A5 || this == A4_3IN1;
    }
}
