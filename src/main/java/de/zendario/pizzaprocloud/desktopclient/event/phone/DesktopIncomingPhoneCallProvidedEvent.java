/*
 * Lombok data holder that carries one SIP invite item as the payload of an incoming phone call
 * event.
 */
package de.zendario.pizzaprocloud.desktopclient.event.phone;

import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipInviteEventItem;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DesktopIncomingPhoneCallProvidedEvent {

    private SipInviteEventItem incomingPhone;
}
