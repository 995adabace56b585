/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package de.zendario.pizzaprocloud.desktopclient.exception;

public class BrowserPathSearchException extends Exception {

    private static final long serialVersionUID = 3417259071562903118L;

    public BrowserPathSearchException(String message) {
        super(message);
    }
}
