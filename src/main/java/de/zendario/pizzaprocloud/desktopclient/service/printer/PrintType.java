/*
 * Two print modes, REGULAR and ESCPOS.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

public enum PrintType {
    REGULAR,
    ESCPOS;
}
