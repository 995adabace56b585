package de.zendario.pizzaprocloud.desktopclient.service.sip;

/**
 * Which kind of request a SIP configuration arrived in.
 */
public enum SipRequestType {
    SIP_CONFIG_REQUEST,
    SIP_INIT_REQUEST
}
