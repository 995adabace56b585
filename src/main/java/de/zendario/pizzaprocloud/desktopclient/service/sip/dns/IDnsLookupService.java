/*
 * Contract for turning a domain and transport name into a SIP host and port.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip.dns;

import java.io.IOException;

import javax.naming.NamingException;

public interface IDnsLookupService {

	DnsRecordSocket getIpAddressFromDns(String domainName, String proto) throws NamingException, IOException;

}
