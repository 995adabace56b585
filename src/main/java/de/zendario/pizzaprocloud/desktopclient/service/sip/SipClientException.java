/*
 * Unchecked exception carrying only a message; the SIP classes use it to wrap library failures.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip;

public class SipClientException extends RuntimeException {
    private static final long serialVersionUID = 2194033893826379314L;

    public SipClientException(final String cause) {
        super(cause);
    }
}
