/*
 * Builds and sends a SIP REGISTER for one session, or an unregister when isUnregister is true. The
 * request URI uses the session's request address. From and To use the extension at the remote
 * address, and Via comes from the session's listening point. Contact is the extension at the local
 * address and port with an rinstance parameter. Allow, user-agent and Expires headers are added
 * before the request goes out on a new client transaction. Any library exception is logged and
 * rethrown as SipClientException.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip;

import gov.nist.javax.sip.ListeningPointImpl;
import gov.nist.javax.sip.header.Contact;
import gov.nist.javax.sip.header.Via;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class RegistrationRequestComponent {

    @Autowired
    private SipClientProperties sipClientProperties;
    @Autowired
    private SipConstantHeader   sipConstantHeader;
    @Autowired
    private SipUtilComponent    sipUtilComponent;

    /**
     * The caller chooses the CSeq number; this method keeps no counter. For example, passing 3
     * yields "CSeq: 3 REGISTER".
     */
    public void sendRegister(boolean isUnregister, SipSessionProperties session, long sequenceNumber)
            throws SipClientException {
        try {
            // The request URI has no user part and carries the session's local protocol, while
            // From and To below omit the protocol.
            URI requestURI = sipClientProperties.getAddressFactory()
                    .createURI(sipUtilComponent.createSipAddress(null, session.getRequestAddress(), session.getRemotePort(), session.getLocalProto()).toString());

            // Create a new CallId header
            CallIdHeader callId = session.getSipProvider().getNewCallId();
            // Create a new Cseq header
            CSeqHeader cSeq = sipClientProperties.getHeaderFactory().createCSeqHeader(sequenceNumber, "REGISTER");
            // Create a new From header field
            FromHeader from = sipClientProperties.getHeaderFactory()
                    .createFromHeader(sipClientProperties.getAddressFactory()
                                              .createAddress(sipUtilComponent.createSipAddress(session.getExtension(), session.getRemoteAddress(), session.getRemotePort(), null).toString()),
                                      session.getTag());
            // Sub header To like from but without TAG
            ToHeader to = sipClientProperties.getHeaderFactory()
                    .createToHeader(sipClientProperties.getAddressFactory()
                                            .createAddress(sipUtilComponent.createSipAddress(session.getExtension(), session.getRemoteAddress(), session.getRemotePort(), null).toString()),
                                    null);

            // The listening point is looked up by the session's transport name. The cast to the
            // NIST class gives access to its ready-made Via header.
            ListeningPointImpl lp = (ListeningPointImpl) session.getSipProvider().getListeningPoint(session.getLocalProto());
            Via viaHeader = lp.getViaHeader();
            // The rport parameter is filled with the session's local port rather than left empty.
            viaHeader.setParameter("rport", Integer.toString(session.getLocalPort()));
            List<Via> via = Arrays.asList(viaHeader);

            // Max-Forwards is fixed at 70.
            Request request = sipClientProperties.getMessageFactory()
                    .createRequest(requestURI, "REGISTER", callId, cSeq, from, to, via,
                                   sipConstantHeader.getMaxForwardsHeader(70));

            // The URI takes the form sip:<extension>@<localAddress>:<localPort>;rinstance=<value>.
            // It uses the session's random rInstance, so each session keeps one stable instance
            // id.
            Contact contactHeader = (Contact) sipClientProperties.getHeaderFactory()
                    .createContactHeader(sipClientProperties.getAddressFactory()
                            .createAddress("sip:"
                                                   + session.getExtension()
                                                   + "@" + session.getLocalAddress()
                                                   + ":" + session.getLocalPort()
                                                   + ";rinstance=" + session.getRInstance()));

            // Expiry 0 on the Contact, together with Expires 0 below, is what turns this REGISTER
            // into an unregister.
            if (isUnregister) {
                contactHeader.setExpires(0);
            }
            request.addHeader(contactHeader);
            request.addHeader(sipConstantHeader.getAllowHeader());
            request.addHeader(sipConstantHeader.getUaHeader("desktop-client"));
            // A normal registration asks for registerTimeout, taken from sip.register.timeout.
            request.addHeader(sipConstantHeader.getExpiresHeader(isUnregister ? 0 : sipClientProperties.getRegisterTimeout()));
            log.debug("send request: {}", request);
            // The response is handled by the provider's listener. initSipProvider registers the
            // session itself as that listener.
            ClientTransaction ctx = session.getSipProvider().getNewClientTransaction(request);
            ctx.sendRequest();
        } catch (SipException exSe) {
            log.error("sendRegister SipException: ", exSe);
            throw new SipClientException("Cannot send request.");
        } catch (ParseException exPe) {
            log.error("sendRegister ParseException: ", exPe);
            throw new SipClientException("Cannot parse string.");
        } catch (InvalidArgumentException exIa) {
            log.error("sendRegister InvalidArgumentException: ", exIa);
            throw new SipClientException("InvalidArgument.");
        }
    }
}
