/*
 * Print output kinds, each returning its constant name with a leading hyphen, for example -pdf.
 */
package de.zendario.pizzaprocloud.desktopclient.util;

public enum PrintMethod {
    escpos,
    pdf;

    public String getValue() {
        return "-" + this.toString();
    }
}
