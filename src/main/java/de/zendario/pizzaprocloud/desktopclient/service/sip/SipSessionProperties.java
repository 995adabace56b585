/*
 * Keeps the state of one SIP registration session (stack, credentials, provider, local and remote
 * addresses, progress flags, tags and status) and acts as the JAIN SIP listener for it. Each of
 * the six callbacks forwards its event, together with this object, to the SipSessionListener. That
 * way one handler can read and change the state of whichever session raised the event. Lombok
 * supplies getters, setters, a builder and a package-private all-args constructor.
 * sipSessionListener has to be set before the provider delivers events, because every callback
 * dereferences it.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip;

import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipConnectionStatus;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.util.UUID;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor( access = AccessLevel.PACKAGE )
public class SipSessionProperties implements SipListener {
    
    private SipStackExt sipStack;
    private String extension;
    private UserCredentials userCredentials;
    
    private SipProvider sipProvider;
    private String contactHeaderAddress;
    private String provider;
    private long expirationDate;
    
    private String requestAddress;
    private String remoteAddress;
    private int remotePort;
    private String localProto;
    private String localAddress;
    private int localPort;
    
    private boolean isInited;
    private boolean isSentCredentials;
    
    private String tag;
    private String branch;
    private String rInstance;
    
    private SipSessionListener sipSessionListener;
    private String serviceSessionId;
    
    private SipConnectionStatus currentStatus;
    
    private SipRequestType requestType;
    
    private String configId;
    
    @Override
    public void processRequest( final RequestEvent requestEvent ) {
        
        // Passing this as the second argument is what ties the event to this session's state
        // inside the shared handler.
        this.sipSessionListener.processRequest( requestEvent, this );
    }
    
    @Override
    public void processResponse( final ResponseEvent responseEvent ) {
        
        this.sipSessionListener.processResponse( responseEvent, this );
    }
    
    @Override
    public void processTimeout( final TimeoutEvent timeoutEvent ) {
        
        this.sipSessionListener.processTimeout( timeoutEvent, this );
    }
    
    @Override
    public void processIOException( final IOExceptionEvent exceptionEvent ) {
        
        this.sipSessionListener.processIOException( exceptionEvent, this );
    }
    
    @Override
    public void processTransactionTerminated( final TransactionTerminatedEvent transactionTerminatedEvent ) {
        
        this.sipSessionListener.processTransactionTerminated( transactionTerminatedEvent, this );
    }
    
    @Override
    public void processDialogTerminated( final DialogTerminatedEvent dialogTerminatedEvent ) {
        
        this.sipSessionListener.processDialogTerminated( dialogTerminatedEvent, this );
    }
    
    /**
     * When no service session id is set, this returns "unknown" followed by a fresh random UUID,
     * so the result is never null. Until serviceSessionId is assigned, however, each call returns
     * a different value, and two such results cannot be matched.
     */
    public String getVerifyedSessionId() {
        
        return this.serviceSessionId == null ? "unknown" + UUID.randomUUID() : this.serviceSessionId;
    }
}
