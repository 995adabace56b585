/*
 * Publishes SIP-related desktop events over the Socket.IO session service. Every method builds a
 * SocketMessage in the "desktop" context with a new random trace id, a new random event id and the
 * current time. It then sets the event type and payload, hands the message to
 * ISocketIoSessionService.sendMessage and logs afterwards. There are four message types: the voip
 * list request, the incoming call, and two connection-status messages that carry the same
 * SipConnectionStatusItem payload. sendStatusByRequestType chooses between the two status messages
 * from the session's request type.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip;

import de.zendario.pizzaprocloud.desktopclient.dto.SocketMessage;
import de.zendario.pizzaprocloud.desktopclient.event.phone.DesktopIncomingPhoneCallProvidedEvent;
import de.zendario.pizzaprocloud.desktopclient.event.phone.DesktopVoipConnectionStatusProvidedEvent;
import de.zendario.pizzaprocloud.desktopclient.event.phone.DesktopVoipConnectionStatusUpdatedEvent;
import de.zendario.pizzaprocloud.desktopclient.event.phone.DesktopVoipListRequestedEvent;
import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipConnectionStatus;
import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipConnectionStatusItem;
import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipInviteEventItem;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.ISocketIoSessionService;

import java.time.ZonedDateTime;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class SipSocketIoService implements ISipSocketIoService {
    
    private final ISocketIoSessionService socketIoSessionService;
    
    @Override
    public void sendConfigRequest() {
        
        // The payload is an empty event, so the type string alone asks for the voip configuration
        // list.
        this.socketIoSessionService.sendMessage( SocketMessage.builder()
            .traceId( UUID.randomUUID()
                .toString() )
            .eventId( UUID.randomUUID()
                .toString() )
            .context( "desktop" )
            .type( "DESKTOP_VOIP_LIST_REQUESTED" )
            .eventTime( ZonedDateTime.now() )
            .data( DesktopVoipListRequestedEvent.builder()
                .build() )
            .build() );
        
        // The log line comes only after sendMessage returns, so an exception thrown while sending
        // skips it.
        log.info( "Desktop voip list request was sent" );
    }
    
    @Override
    public void sendInviteRequest( final String incomingPhone, final String internalPhone ) {
        
        this.socketIoSessionService.sendMessage( SocketMessage.builder()
            .traceId( UUID.randomUUID()
                .toString() )
            .eventId( UUID.randomUUID()
                .toString() )
            .context( "desktop" )
            .type( "DESKTOP_INCOMING_PHONE_CALL_PROVIDED" )
            .eventTime( ZonedDateTime.now() )
            .data( DesktopIncomingPhoneCallProvidedEvent.builder()
                .incomingPhone( new SipInviteEventItem( incomingPhone, internalPhone ) )
                .build() )
            .build() );
        
        log.info( "Invite request was sent incomingPhone={} internalPhone={}", incomingPhone, internalPhone );
    }
    
    @Override
    public void sendConnectedStatus( final String id,
                                     final SipConnectionStatus status,
                                     final String sipSession,
                                     final String message ) {
        
        // Same payload as sendStatus, but typed DESKTOP_VOIP_CONNECTION_STATUS_PROVIDED, which the
        // log marks as the reply to a connection test.
        this.socketIoSessionService.sendMessage( SocketMessage.builder()
            .traceId( UUID.randomUUID()
                .toString() )
            .eventId( UUID.randomUUID()
                .toString() )
            .context( "desktop" )
            .type( "DESKTOP_VOIP_CONNECTION_STATUS_PROVIDED" )
            .eventTime( ZonedDateTime.now() )
            .data( DesktopVoipConnectionStatusProvidedEvent.builder()
                .voip( new SipConnectionStatusItem( id, status, sipSession, message ) )
                .build() )
            .build() );
        
        log.info( "response to the test connection" );
    }
    
    @Override
    public void sendStatus( final String id,
                            final SipConnectionStatus status,
                            final String sipSession,
                            final String message ) {
        
        // Typed DESKTOP_VOIP_CONNECTION_STATUS_UPDATED, which the log marks as the reply to an
        // initialising connection.
        this.socketIoSessionService.sendMessage( SocketMessage.builder()
            .traceId( UUID.randomUUID()
                .toString() )
            .eventId( UUID.randomUUID()
                .toString() )
            .context( "desktop" )
            .type( "DESKTOP_VOIP_CONNECTION_STATUS_UPDATED" )
            .eventTime( ZonedDateTime.now() )
            .data( DesktopVoipConnectionStatusUpdatedEvent.builder()
                .voip( new SipConnectionStatusItem( id, status, sipSession, message ) )
                .build() )
            .build() );
        
        log.info( "response to the init connection" );
    }
    
    @Override
    public void sendStatusByRequestType( final SipRequestType requestType,
                                         final String id,
                                         final SipConnectionStatus status,
                                         final String sipSession,
                                         final String message ) {
        
        // A null requestType makes this switch throw NullPointerException before anything is sent.
        switch ( requestType ) {
            // Only SIP_INIT_REQUEST produces the UPDATED message.
            case SIP_INIT_REQUEST:
                this.sendStatus( id, status, sipSession, message );
                break;
            // Every other request type, including any constant added to SipRequestType later,
            // falls through to the PROVIDED message.
            default:
                this.sendConnectedStatus( id, status, sipSession, message );
                break;
        }
        
    }
}
