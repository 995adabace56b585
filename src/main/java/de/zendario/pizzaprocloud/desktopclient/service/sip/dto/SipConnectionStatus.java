/*
 * The three states a SIP connection status can report.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip.dto;

public enum SipConnectionStatus {
	INITED,
	CONNECTED,
	DISCONNECTED
}
