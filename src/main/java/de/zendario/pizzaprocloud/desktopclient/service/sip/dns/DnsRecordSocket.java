package de.zendario.pizzaprocloud.desktopclient.service.sip.dns;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Read-only pair of address and port. With no setters, both are fixed at construction.
 */
@Getter
@ToString
@AllArgsConstructor
public class DnsRecordSocket {

	private String address;
	private int port;

}
