package de.zendario.pizzaprocloud.desktopclient.service.sip;

import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipConnectionStatus;

import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.header.CSeq;

import java.awt.TrayIcon;
import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Request;
import javax.sip.message.Response;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Handles SIP responses and incoming requests for a session and reports connection status changes
 * through the socket service.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class SipResponseService {

    private final TrayIcon trayIcon;
    private final SipClientProperties sipClientProperties;
    private final SipClientService sipService;
    private final SipConstantHeader sipConstants;
    private final ISipSocketIoService sipSocketIoService;


    /**
     * Dispatches by the CSeq method. Responses to methods other than REGISTER and SUBSCRIBE are
     * only logged.
     */
    public void processResponse(ResponseEvent responseEvent, SipSessionProperties session) {
        log.debug("receive response: {}", responseEvent.getResponse());
        CSeq csReq = (CSeq) responseEvent.getResponse().getHeader(CSeq.NAME);
        if (Request.REGISTER.equals(csReq.getMethod())) {
            this.processRegisterResponse(responseEvent, session, csReq);
        }
        if (Request.SUBSCRIBE.equals(csReq.getMethod())) {
            this.processSubscribeResponse(responseEvent, session, csReq);
        }
    }

    public void processRegisterResponse(ResponseEvent responseEvent, SipSessionProperties session, CSeq csReq) {
        log.debug("Register response: {}", responseEvent.getResponse());
        // A rejected login is checked first so that a second 401 ends the attempt instead of
        // answering the challenge again.
        if(this.verifyUnauthorized(responseEvent, session, csReq)){return;}
        // A first 401 is answered with the session credentials. Failures are only logged and the
        // status stays unchanged.
        if (responseEvent.getResponse().getStatusCode() == Response.UNAUTHORIZED && !session.isSentCredentials()) {
            AuthenticationHelper authenticationHelper =
                    session.getSipStack().getAuthenticationHelper((ClientTransaction challengedTransaction, String realm) ->
                            session.getUserCredentials(), sipClientProperties.getHeaderFactory());
            try {
                ClientTransaction challengedTransaction = authenticationHelper.handleChallenge(responseEvent.getResponse(),
                                responseEvent.getClientTransaction(), session.getSipProvider(), 2000);
                log.debug("send authorization: {}", challengedTransaction.getRequest());
                challengedTransaction.sendRequest();
            } catch (Exception exSE) {
                log.error("processResponse SipException: ", exSE);
            }
        } else if (responseEvent.getResponse().getStatusCode() == Response.OK && responseEvent.getClientTransaction().getRequest().getExpires().getExpires() > 0) {
            log.info("Register {} success!", responseEvent.getClientTransaction().getRequest().getHeader("From"));
            // Config requests always get a status report. Other sessions are reported only on the
            // change to CONNECTED, so refresh registrations stay silent.
            if(SipRequestType.SIP_CONFIG_REQUEST.equals(session.getRequestType()) ||
                    !session.getCurrentStatus().equals(SipConnectionStatus.CONNECTED)) {
                session.setCurrentStatus(SipConnectionStatus.CONNECTED);
                sipSocketIoService.sendStatusByRequestType(session.getRequestType(), session.getConfigId(), SipConnectionStatus.CONNECTED, session.getVerifyedSessionId(),  "success");
            }
            // The register CSeq is stored and a SUBSCRIBE sent only when this returns true.
            if(sipClientProperties.verifyTestConnectionAndClearIt(session)){
                sipService.setRegisterCseq(session, csReq.getSeqNumber());
                sipService.sendSubscribe(session);
            }
        }
    }

    /**
     * Only config requests report a timeout. Other sessions keep their current status.
     */
    public void processTimeout(SipSessionProperties session) {
        if(SipRequestType.SIP_CONFIG_REQUEST.equals(session.getRequestType())) {
            session.setCurrentStatus(SipConnectionStatus.DISCONNECTED);
            sipSocketIoService.sendStatusByRequestType(session.getRequestType(), session.getConfigId(), SipConnectionStatus.DISCONNECTED, session.getVerifyedSessionId(), "Timeout");
            sipClientProperties.verifyTestConnectionAndClearIt(session);
        }
    }

    /**
     * Returns true when a 401 arrives after credentials were already sent and the CSeq is above 1,
     * which means the server refused them. The DISCONNECTED check makes the report go out once.
     */
    public boolean verifyUnauthorized(ResponseEvent responseEvent, SipSessionProperties session, CSeq csReq) {
        if (responseEvent.getResponse().getStatusCode() == Response.UNAUTHORIZED && session.isSentCredentials() && csReq.getSequenceNumber() > 1
                && !session.getCurrentStatus().equals(SipConnectionStatus.DISCONNECTED))
        {
            session.setCurrentStatus(SipConnectionStatus.DISCONNECTED);
            sipSocketIoService.sendStatusByRequestType(
                    session.getRequestType(),
                    session.getConfigId(),
                    SipConnectionStatus.DISCONNECTED,
                    session.getVerifyedSessionId(),
                    "login and password are wrong.");
            sipClientProperties.verifyTestConnectionAndClearIt(session);
            return true;
        }
        return false;
    }

    public void processSubscribeResponse(ResponseEvent responseEvent, SipSessionProperties session, CSeq csReq) {
        // Every 401 to a SUBSCRIBE is answered with the session credentials. Other codes besides
        // 200 are ignored.
        if(responseEvent.getResponse().getStatusCode() == Response.UNAUTHORIZED) {
            AuthenticationHelper authenticationHelper =
                    session.getSipStack().getAuthenticationHelper((ClientTransaction challengedTransaction, String realm) ->
                            session.getUserCredentials(), sipClientProperties.getHeaderFactory());
            try {
                ClientTransaction challengedTransaction = authenticationHelper.handleChallenge
                                (responseEvent.getResponse(),
                                        responseEvent.getClientTransaction(), session.getSipProvider(), 2000);
                log.debug("send subscribe auth: {}", challengedTransaction.getRequest());
                challengedTransaction.sendRequest();
            } catch (SipException exSE) {
                log.error("processResponse subscribe SipException: ", exSE);
            }
        } else if (responseEvent.getResponse().getStatusCode() == Response.OK) {
            log.info("Subscribe {} success!", responseEvent.getClientTransaction().getRequest().getHeader("From"));
        }
    }

    /**
     * Every OPTIONS request gets 200 OK on a new server transaction. Errors are only logged.
     */
    public void responseOptions(RequestEvent requestEvent, SipSessionProperties session) {
        log.debug("Receive options request: {}", requestEvent.getRequest());
        try {
            Response optionsResp = sipClientProperties.getMessageFactory().createResponse(
                    Response.OK, requestEvent.getRequest());
            log.debug("options response: {}", optionsResp);
            ServerTransaction st = session.getSipProvider().getNewServerTransaction(requestEvent.getRequest());
            st.sendResponse(optionsResp);
        } catch (InvalidArgumentException exIA) {
            log.error("processRequest InvalidArgumentException: ", exIA);
        } catch (SipException exSE) {
            log.error("processRequest SipException: ", exSE);
        } catch (ParseException exPE) {
            log.error("processRequest ParseException: ", exPE);
        }
    }

    /**
     * Every NOTIFY is refused with 481 on the transaction the event already carries, together with
     * the subscribe Contact header.
     */
    public void responseNotify(RequestEvent requestEvent, SipSessionProperties session) {
        log.debug("Receive request: {}", requestEvent.getRequest());
        try {
            ServerTransaction st = requestEvent.getServerTransaction();
            Response notifyResp = sipClientProperties.getMessageFactory().createResponse(
                    Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, requestEvent.getRequest());
            log.debug("notify response: {}", notifyResp);
            notifyResp.addHeader(sipConstants.getContactHeaderForSubscribe(session));
            st.sendResponse(notifyResp);
        } catch (InvalidArgumentException exIA) {
            log.error("notify InvalidArgumentException: ", exIA);
        } catch (SipException exSE) {
            log.error("notify SipException: ", exSE);
        } catch (ParseException exPE) {
            log.error("notify ParseException: ", exPE);
        }
    }

    public void responseInvite(RequestEvent requestEvent, SipSessionProperties session) {
        // The caller id is read before the try block so the notifications below still get it if
        // the reply fails.
        String incomingPhone = sipConstants.getCallerIdFromRequest(requestEvent.getRequest());
        try {
            // The call is never accepted. Every INVITE gets 486 Busy Here.
            Response inviteResp = sipClientProperties.getMessageFactory().createResponse(
                    Response.BUSY_HERE, requestEvent.getRequest());
            log.info("invite response: {}", inviteResp);
            ServerTransaction st = session.getSipProvider().getNewServerTransaction(requestEvent.getRequest());
            st.sendResponse(inviteResp);
        } catch (InvalidArgumentException exIA) {
            log.error("responseInvite InvalidArgumentException: ", exIA);
        } catch (SipException exSE) {
            log.error("responseInvite SipException: ", exSE);
        } catch (ParseException exPE) {
            log.error("responseInvite ParseException: ", exPE);
        }
        // These run even when sending the busy reply failed.
        trayIcon.displayMessage("Call", "# " + incomingPhone, TrayIcon.MessageType.INFO);
        sipSocketIoService.sendInviteRequest(incomingPhone, session.getExtension());
    }

}
