/*
 * Resolves a SIP server host and port for a domain and transport. It asks the resolver for the
 * domain's SIP SRV records, sorts them by preference and returns the first target that has an IPv4
 * A record, together with that record's port. If no target resolves, it falls back to the domain
 * itself on port 5060, provided the domain has an A record.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip.dns;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.xbill.DNS.SRVRecord;

@Slf4j
@Component
@RequiredArgsConstructor
public class DnsLookupService implements IDnsLookupService {

	private static final int DEFAULT_SIP_PORT = 5060;

	// lowest priority first, then highest weight
	private static final Comparator<SRVRecord> SRV_PREFERENCE = Comparator
			.comparingInt(SRVRecord::getPriority)
			.thenComparing(Comparator.comparingInt(SRVRecord::getWeight).reversed());

	private final DnsRecordResolver dnsRecordResolver;

	@Override
	public DnsRecordSocket getIpAddressFromDns(String domainName, String proto) {
		List<SRVRecord> srvRecords = dnsRecordResolver.findSrvRecords("_sip._" + proto + "." + domainName);
		log.info("SRV records for {}: {}", domainName, srvRecords);

		// An empty SRV result fails at once, so the domain fallback is reached only when records
		// exist but none of their targets resolves.
		if (srvRecords.isEmpty()) {
			throw new IllegalStateException("SRV records not found for: " + domainName);
		}

		// Example: priorities 10 and 20 put the 10 record first, and two records at priority 10
		// with weights 5 and 60 put weight 60 first. Targets are rendered without the final dot.
		return srvRecords.stream()
				.sorted(SRV_PREFERENCE)
				.map(srv -> new DnsRecordSocket(srv.getTarget().toString(true), srv.getPort()))
				.filter(socket -> dnsRecordResolver.hasIpv4Address(socket.getAddress()))
				.findFirst()
				.or(() -> findDomainSocket(domainName))
				.orElseThrow(() -> new IllegalStateException("IPv4 address not found for: " + domainName));
	}

	private Optional<DnsRecordSocket> findDomainSocket(String domainName) {
		log.info("No SRV target of {} has an IPv4 address, using the domain itself", domainName);

		return dnsRecordResolver.hasIpv4Address(domainName)
				? Optional.of(new DnsRecordSocket(domainName, DEFAULT_SIP_PORT))
				: Optional.empty();
	}

}
