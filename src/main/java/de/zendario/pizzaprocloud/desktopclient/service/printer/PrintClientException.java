/*
 * Unchecked exception that carries only a message. PrintJobCreator wraps checked print failures in
 * it.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

public class PrintClientException extends RuntimeException {

  private static final long serialVersionUID = -2562433771135605521L;

  public PrintClientException(String cause) {
    super(cause);
  }
}
