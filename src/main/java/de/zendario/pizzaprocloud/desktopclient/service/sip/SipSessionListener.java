package de.zendario.pizzaprocloud.desktopclient.service.sip;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

/**
 * SIP stack callbacks, each one passed together with the session it belongs to, so one handler can
 * serve several registrations.
 */
public interface SipSessionListener {

    void processRequest(RequestEvent requestEvent, SipSessionProperties session);

    void processResponse(ResponseEvent responseEvent, SipSessionProperties session);

    void processTimeout(TimeoutEvent timeoutEvent, SipSessionProperties session);

    void processIOException(IOExceptionEvent exceptionEvent, SipSessionProperties session);

    void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent, SipSessionProperties session);

    void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent, SipSessionProperties session);

}
