/*
 * Mutable holder whose Lombok getters for userName, password and sipDomain fulfil the NIST
 * UserCredentials interface handed to the stack's client authentication helpers.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip;

import gov.nist.javax.sip.clientauthutils.UserCredentials;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Setter
@Getter
public class SipUserCredentialsImplemented implements UserCredentials {
    
    private String userName;
    private String password;
    private String sipDomain;
    
}
