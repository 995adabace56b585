package de.zendario.pizzaprocloud.desktopclient.service.sip;

import gov.nist.javax.sip.header.Allow;
import gov.nist.javax.sip.header.Contact;
import gov.nist.javax.sip.header.Event;
import gov.nist.javax.sip.header.Expires;
import gov.nist.javax.sip.header.From;
import gov.nist.javax.sip.header.UserAgent;

import java.text.ParseException;

import javax.sip.InvalidArgumentException;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.AllowHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.message.Request;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds headers for outgoing SIP requests. Only Max-Forwards and Contact come from the configured
 * header factory; the others are NIST header classes.
 */
@Slf4j
@Component
public class SipConstantHeader {

    @Autowired
    private SipClientProperties sipClientProperties;

    public MaxForwardsHeader getMaxForwardsHeader(int maxForwards) throws InvalidArgumentException {
        return sipClientProperties.getHeaderFactory().createMaxForwardsHeader(maxForwards);
    }

    public AllowHeader getAllowHeader() throws ParseException{
        AllowHeader allowHeader = new Allow();
        // All methods are passed as one comma-separated string.
        allowHeader.setMethod("INVITE,ACK,BYE,CANCEL,OPTIONS,REFER,NOTIFY,MESSAGE,SUBSCRIBE,INFO");
        return allowHeader;
    }

    public UserAgentHeader getUaHeader(String name) throws InvalidArgumentException {
        UserAgent uaHeader = new UserAgent();
        // The name is added as a single product token.
        uaHeader.addProductToken(name);
        return uaHeader;
    }

    public ExpiresHeader getExpiresHeader(int expires) throws InvalidArgumentException {
        ExpiresHeader expiresHeader = new Expires();
        expiresHeader.setExpires(expires);
        return expiresHeader;
    }

    public EventHeader getEventHeader() throws ParseException{
        EventHeader eventHeader = new Event();
        // Subscriptions always use the message-summary event package.
        eventHeader.setEventType("message-summary");
        return eventHeader;
    }

    /**
     * Returns the user part of the From URI, or null for a non-SIP URI. The request must carry a
     * From header.
     */
    public String getCallerIdFromRequest(Request invite) {
        From fromHeader = (From)invite.getHeader(FromHeader.NAME);
        log.debug("display name from sip address: {}", fromHeader.getHeaderValue());
        Address fromAddress = fromHeader.getAddress();
        javax.sip.address.URI fromURI = fromAddress.getURI();

        // A tel URI fails this check, so no caller id is returned for it.
        if (fromURI.isSipURI()) {
            SipURI fromSipURI = (SipURI) fromURI;
            log.debug("display name from callerid: {}", fromSipURI.getUser());
            return fromSipURI.getUser();
        }
        return null;
    }

    public Contact getContactHeaderForSubscribe(SipSessionProperties session) throws ParseException {
        return (Contact)sipClientProperties.getHeaderFactory().createContactHeader(sipClientProperties.getAddressFactory()
                .createAddress("sip:" + session.getExtension() + "@" + session.getLocalAddress() + ":" + session.getLocalPort() + ";addTransport"));
    }
}
