/*
 * Declares the messages the SIP code reports outward: a config request, an invite carrying local
 * and remote numbers, and connection status updates for a config id and session with a free-text
 * message. SipClientProperties uses sendStatusByRequestType for CONNECTED and DISCONNECTED
 * outcomes and sendInviteRequest for bypass configs.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip;

import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipConnectionStatus;

public interface ISipSocketIoService {

    void sendConfigRequest();

    void sendInviteRequest(String localNumber, String remoteNumber);

    void sendConnectedStatus(String configId, SipConnectionStatus status, String session,
                                    String message);

    void sendStatus(String configId, SipConnectionStatus status, String session,
                                    String message);

    void sendStatusByRequestType(SipRequestType requestType,
                                                            String configId,
                                                            SipConnectionStatus status,
                                                            String session,
                                                            String message);

}
