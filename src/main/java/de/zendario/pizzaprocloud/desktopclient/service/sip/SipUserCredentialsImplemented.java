package de.zendario.pizzaprocloud.desktopclient.service.sip;

import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor( onConstructor = @__( @ConstructorProperties( { "userName", "password", "sipDomain" } ) ) )
@Setter
@Getter
public class SipUserCredentialsImplemented implements UserCredentials {
    
    private String userName;
    private String password;
    private String sipDomain;
    
}
