/*
 * Two operating modes for the desktop client: kiosk or cash register.
 */
package de.zendario.pizzaprocloud.desktopclient.service.mode;

public enum DesktopMode {

  KIOSK, CASH_REGISTER;
}
