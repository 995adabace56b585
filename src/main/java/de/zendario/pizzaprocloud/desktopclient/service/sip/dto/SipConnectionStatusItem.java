/*
 * Mutable holder that pairs a connection id and session with a status value and a free-text
 * message.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class SipConnectionStatusItem {

    private String id;
    private SipConnectionStatus status;
    private String session;
    private String message;

}
