/*
 * Holds one SIP account configuration as string fields, with a builder and constructors. It is
 * read from JSON, and unknown properties are ignored.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SipConfigItem {

    private String id;
    private String userName;
    private String authUsername;
    private String password;
    private String provider;
    private String domain;
    private String port;
	private String requestAddress;
	private String protocol;
	private String session;
	private String desktopClientUsername;

	/**
	 * True only when seven fields all equal one fixed set of literal values; id, requestAddress,
	 * session and desktopClientUsername are not checked. The port is compared as text, so "5060"
	 * matches but " 5060" does not. JsonIgnore keeps this derived flag out of JSON.
	 */
	@JsonIgnore
	public boolean isBypassConfig() {
		return "jdoe".equals(userName)
				&& "jdoe".equals(authUsername)
				&& "jdoe".equals(password)
				&& "VODAFONE".equals(provider)
				&& "localhost".equals(domain)
				&& "5060".equals(port)
				&& "UDP".equals(protocol);
	}
}
