package de.zendario.pizzaprocloud.desktopclient.service.sip;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Provider, remote endpoint, protocol and extension login for one SIP account.
 */
@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class SipLocalCredentials {
    private String provider;

    private String remoteIpAddress;
    private int remotePort;

    private String protocol;

    private String extension;
    private String login;
    private String password;
}
