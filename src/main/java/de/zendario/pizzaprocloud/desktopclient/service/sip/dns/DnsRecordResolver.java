/*
 * Wraps dnsjava lookups. SRV queries return a list, and A queries only report whether any record
 * exists. A malformed name becomes an IllegalArgumentException.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip.dns;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

@Component
public class DnsRecordResolver {

	public List<SRVRecord> findSrvRecords(String name) {
		Record[] records = lookup(name, Type.SRV);

		// Lookup.run yields null when it finds nothing or fails, and that becomes an empty list.
		// Each record is cast to SRVRecord because the query asked for that type.
		return records == null
				? List.of()
				: Arrays.stream(records)
						.map(SRVRecord.class::cast)
						.collect(Collectors.toList());
	}

	public boolean hasIpv4Address(String host) {
		Record[] records = lookup(host, Type.A);
		return records != null && records.length > 0;
	}

	private Record[] lookup(String name, int type) {
		try {
			return new Lookup(name, type).run();
		} catch (TextParseException exception) {
			throw new IllegalArgumentException("Invalid DNS name: " + name, exception);
		}
	}

}
