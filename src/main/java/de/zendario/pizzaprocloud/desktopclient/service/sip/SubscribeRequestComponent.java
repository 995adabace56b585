/*
 * Builds and sends one SIP SUBSCRIBE request for a session. It combines the session's addresses,
 * ports, tag, branch and provider with factories and shared header values from injected beans. The
 * request URI points at the session's request address. From and To both name the extension at the
 * remote address, and the Contact names it at the local address and port. The request goes out
 * through a new client transaction on the session's provider. Any SIP, parse or argument failure
 * is logged and rethrown as a SipClientException with a short message, so callers only have to
 * handle that one type.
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

@Component
@Slf4j
public class SubscribeRequestComponent {

	@Autowired
	private SipClientProperties sipClientProperties;

	@Autowired
	private SipConstantHeader sipConstantHeader;

	@Autowired
	private SipUtilComponent sipUtilComponent;

	public void sendSubscribe(SipSessionProperties session) throws SipClientException {
		try {
			// The request URI includes the session's local transport, while the From and To
			// addresses below pass null for it.
			URI requestURI = sipClientProperties.getAddressFactory().createURI(sipUtilComponent.createSipAddress(session.getExtension(), session.getRequestAddress(), session.getRemotePort(), session.getLocalProto()).toString());
			CallIdHeader callId = session.getSipProvider().getNewCallId();
			// Each call gets a new Call-ID from the provider and starts at sequence number 1, so
			// every SUBSCRIBE sent here begins a new call rather than continuing an earlier one.
			CSeqHeader cSeq = sipClientProperties.getHeaderFactory().createCSeqHeader(1L, Request.SUBSCRIBE);
			FromHeader from = sipClientProperties.getHeaderFactory().createFromHeader(sipClientProperties.getAddressFactory().createAddress(sipUtilComponent.createSipAddress(session.getExtension(), session.getRemoteAddress(), session.getRemotePort(), null).toString()), session.getTag());
			// To carries no tag, while From uses the session's tag.
			ToHeader to = sipClientProperties.getHeaderFactory().createToHeader(sipClientProperties.getAddressFactory().createAddress(sipUtilComponent.createSipAddress(session.getExtension(), session.getRemoteAddress(), session.getRemotePort(), null).toString()), null);
			// The Via comes from the listening point of the session's local transport, and the
			// cast requires that listening point to be the NIST implementation. rport is set to
			// the local port and branch to the session's stored branch.
			Via viaHeader = ((ListeningPointImpl) session.getSipProvider().getListeningPoint(session.getLocalProto())).getViaHeader();
			viaHeader.setParameter("rport", Integer.toString(session.getLocalPort()));
			viaHeader.setParameter("branch", session.getBranch());
			List<Via> via = Arrays.asList(viaHeader);
			Request request = sipClientProperties.getMessageFactory().createRequest(requestURI, Request.SUBSCRIBE, callId, cSeq, from, to, via, sipConstantHeader.getMaxForwardsHeader(70));

			Contact contactHeader = (Contact) sipClientProperties.getHeaderFactory().createContactHeader(sipClientProperties.getAddressFactory().createAddress("sip:" + session.getExtension() + "@" + session.getLocalAddress() + ":" + session.getLocalPort() + ";addTransport"));
			request.addHeader(contactHeader);
			request.addHeader(sipConstantHeader.getAllowHeader());
			request.addHeader(sipConstantHeader.getUaHeader("desktop-client"));
			// The Expires value is the configured subscriber timeout.
			request.addHeader(sipConstantHeader.getExpiresHeader(sipClientProperties.getSubscriberTimeout()));
			request.addHeader(sipConstantHeader.getEventHeader());
			log.debug("send request: {}", request);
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
