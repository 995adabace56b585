/*
 * Stateless helpers shared by the SIP code: defaulting a remote port and transport, composing sip:
 * URIs and their angle-bracketed header form, and building the properties for a new JAIN SIP
 * stack. They also produce random numeric strings, turn a timeout into an absolute expiry time and
 * create socket addresses. The only dependency is UUIDService, which gives each stack a distinct
 * name. Port handling fits together: verifyRemotePort maps non-positive ports to 5060, and
 * isAddPort then leaves 5060 out of URIs.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip;

import de.zendario.pizzaprocloud.desktopclient.service.util.UUIDService;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Properties;
import java.util.Random;

import javax.sip.ListeningPoint;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class SipUtilComponent {
    
    private final UUIDService uuidService;
    
    // falls back to the default SIP port 5060
    public int verifyRemotePort( final int remotePort ) {
        
        return remotePort <= 0 ? ListeningPoint.PORT_5060 : remotePort;
    }
    
    public String verifyProto( final String defaultProto, final String proto ) {
        
        // Only null triggers the default; any non-null value is returned unchanged.
        return proto == null ? defaultProto : proto;
    }
    
    public StringBuilder createHeaderSipAddress( final String login,
                                                 final String address,
                                                 final int port,
                                                 final String proto ) {
        
        return this.createSipAddress( login, address, port, proto )
            .insert( 0, "<" )
            .append( ">" );
    }
    
    public StringBuilder createSipAddress( final String login,
                                           final String address,
                                           final int port,
                                           final String proto ) {
        
        // The login and "@" are both dropped when login is null, and the port is dropped when
        // isAddPort rejects it, so (null, "pbx.local", 5060, null) gives "sip:pbx.local". A null
        // address is appended by StringBuilder as the text "null".
        return new StringBuilder( "sip:" )
            .append( login != null ? login : "" )
            .append( login != null ? "@" : "" )
            .append( address )
            .append( this.isAddPort( port ) ? ":" : "" )
            .append( this.isAddPort( port ) ? port : "" )
            .append( proto != null ? ";transport=" + proto : "" );
    }
    
    // the default SIP port 5060 is left out of the address
    public boolean isAddPort( final int port ) {
        
        return port > 0 && port != ListeningPoint.PORT_5060;
    }
    
    public Properties getStackProperties() {
        
        final Properties properties = new Properties();
        
        // The UUID suffix gives the stack a different name on every call.
        properties.setProperty( "javax.sip.STACK_NAME", "SIP_CLIENT_" + this.uuidService.generateNewUUID() );
        properties.put( "gov.nist.javax.sip.STACK_LOGGER", LocalLogger.class.getName() );
        properties.setProperty( "gov.nist.javax.sip.TRACE_LEVEL", "32" );
        properties.setProperty( "javax.sip.FORKABLE_EVENTS", "message-summary" );
        properties.setProperty( "javax.sip.USE_ROUTER_FOR_ALL_URIS", "false" );
        
        return properties;
    }
    
    public String initRandomValue() {
        
        return this.initRandomValue( "", "" );
    }
    
    public String initRandomValue( final String prefix, final String suffix ) {
        
        // A new Random is created on each call, and the result is the prefix, decimal digits, then
        // the suffix; for example ("tag", "x") may give "tag123456x".
        return prefix + Math.abs( new Random().nextInt() ) + suffix;
    }
    
    public long setRegisterExpirationTime( final int registerTimeout ) {
        
        // registerTimeout is in milliseconds and is added to the current time, so 60000 yields
        // epoch milliseconds one minute from now.
        final Calendar registerCalendar = Calendar.getInstance();
        registerCalendar.add( Calendar.MILLISECOND, registerTimeout );
        
        return registerCalendar.getTimeInMillis();
    }
    
    public InetSocketAddress getInetAddress( final String remoteAddress, final int remotePort ) {
        
        // This InetSocketAddress constructor tries to resolve the host name; if that fails, the
        // address is marked unresolved instead of throwing.
        return new InetSocketAddress( remoteAddress, remotePort );
    }
    
}
