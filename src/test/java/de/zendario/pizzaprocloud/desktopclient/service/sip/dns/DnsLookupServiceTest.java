package de.zendario.pizzaprocloud.desktopclient.service.sip.dns;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.SRVRecord;

class DnsLookupServiceTest {

    private final DnsRecordResolver resolver = mock(DnsRecordResolver.class);
    private final DnsLookupService service = new DnsLookupService(resolver);

    private static SRVRecord srv(int priority, int weight, int port, String target) throws Exception {
        // Names are absolute, with a trailing dot, while the service looks up targets without it,
        // as the stubs below show.
        return new SRVRecord(Name.fromString("_sip._udp.example.com."), DClass.IN, 300, priority, weight, port, Name.fromString(target));
    }

    @Test
    void theLowestPriorityThenHighestWeightTargetWithAnIpv4AddressWins() throws Exception {
        // The records are listed out of order. Priority 10 beats 20, and within priority 10 the
        // heaviest target with an IPv4 address wins.
        when(resolver.findSrvRecords("_sip._udp.example.com")).thenReturn(List.of(
                srv(20, 100, 5062, "backup.example.com."), srv(10, 5, 5061, "light.example.com."),
                srv(10, 50, 5060, "heavy-v6only.example.com."), srv(10, 10, 5070, "main.example.com.")));
        // Unstubbed hasIpv4Address returns false, so heavy-v6only (weight 50) is passed over and
        // main (weight 10) beats light (weight 5).
        when(resolver.hasIpv4Address("main.example.com")).thenReturn(true);
        when(resolver.hasIpv4Address("light.example.com")).thenReturn(true);
        when(resolver.hasIpv4Address("backup.example.com")).thenReturn(true);

        DnsRecordSocket socket = service.getIpAddressFromDns("example.com", "udp");

        assertThat(socket.getAddress()).isEqualTo("main.example.com");
        assertThat(socket.getPort()).isEqualTo(5070);
    }

    @Test
    void withoutUsableTargetsTheDomainItselfOnPort5060OrNothing() throws Exception {
        when(resolver.findSrvRecords("_sip._udp.example.com")).thenReturn(List.of(srv(10, 10, 5070, "v6.example.com.")));
        when(resolver.hasIpv4Address("example.com")).thenReturn(true);
        // When no SRV target has an IPv4 address, the domain itself is used on port 5060.
        assertThat(service.getIpAddressFromDns("example.com", "udp")).extracting(DnsRecordSocket::getPort).isEqualTo(5060);

        when(resolver.hasIpv4Address("example.com")).thenReturn(false);
        // If the domain has no IPv4 address either, the lookup fails.
        assertThatThrownBy(() -> service.getIpAddressFromDns("example.com", "udp")).isInstanceOf(IllegalStateException.class);
        // An unstubbed resolver returns no SRV records, which gives this message.
        assertThatThrownBy(() -> service.getIpAddressFromDns("none.example.com", "udp")).hasMessage("SRV records not found for: none.example.com");
    }
}
