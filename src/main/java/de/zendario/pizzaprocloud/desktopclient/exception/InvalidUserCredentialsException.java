/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package de.zendario.pizzaprocloud.desktopclient.exception;

public class InvalidUserCredentialsException extends Exception {

    private static final long serialVersionUID = -4903728146652209377L;

    public InvalidUserCredentialsException(String message) {
        super(message);
    }
}
