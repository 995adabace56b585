/*
 * Holds the shared SIP state: the JAIN-SIP factories built by init(), a map of per-provider
 * sessions keyed by header SIP address, and the local ports handed out so far.
 * getSipSessionProperties is the main entry point. A bypass config is reported connected without
 * creating a session. Otherwise the domain is resolved through DNS, a session with its own SIP
 * stack, listening point and provider is created if its key is absent, and the session is then
 * stamped with the request type and config id. init() must run first, because the map, port list
 * and factories are null until then, which is exactly what isInited checks.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip;

import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.sip.dns.DnsRecordSocket;
import de.zendario.pizzaprocloud.desktopclient.service.sip.dns.IDnsLookupService;
import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipConfigItem;
import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipConnectionStatus;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TooManyListenersException;

import javax.naming.NamingException;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Getter
@Component
public class SipClientProperties {

    @Autowired
    private SipUtilComponent    sipUtilComponent;
    @Autowired
    private IDnsLookupService dnsLookupService;
    @Autowired
    private ISipSocketIoService sipSocketIoService;
    @Autowired
    private LocalProperties     localProperties;

    /**
     * Passed to verifyProto together with an item's own protocol to pick the transport.
     */
    @Value("${sip.settings.proto}") private String  defaultProto;
    /**
     * First local port. Each later session gets the previous session's port plus one.
     */
    @Value("${sip.settings.port}") private int        localPort;
    /**
     * Used as the Expires value in REGISTER and to compute each session's expiration date.
     */
    @Value("${sip.register.timeout}") private int      registerTimeout;
    @Value("${sip.subscribe.timeout}") private int     subscriberTimeout;

    private SipFactory                           sipFactory;
    private HeaderFactory                        headerFactory;
    private AddressFactory                       addressFactory;
    private MessageFactory                       messageFactory;
    /**
     * Keyed by the credentials' SIP domain, a header SIP address string. Null until init().
     */
    private Map<String, SipSessionProperties>    sipProvidersProperties;
    /**
     * Ports in the order they were handed out. Entries are never removed, so the next port keeps
     * rising.
     */
    private List<Integer>                        localPorts;

    public void init() {
        log.debug("init sip stack");
        sipProvidersProperties = new HashMap<>();
        localPorts = new ArrayList<>();
        sipFactory = SipFactory.getInstance();
        // The path name makes SipFactory load the gov.nist implementation classes for the stack
        // and factories.
        sipFactory.setPathName("gov.nist");
        try {
            headerFactory = sipFactory.createHeaderFactory();
            addressFactory = sipFactory.createAddressFactory();
            messageFactory = sipFactory.createMessageFactory();
        } catch (PeerUnavailableException exPa) {
            log.error("initSipStack PeerUnavailableException: ", exPa);
            throw new SipClientException("Peer unabailable.");
        }
    }

    private void initProviderProperties(String provider, String requestAddress, String remoteAddress,
            int extRemotePort, String proto, String extension, String login, String password,
            String serviceSessionId, SipSessionListener listener) throws SipClientException {
        // Each session gets its own SIP stack created from the shared stack properties. The
        // session object itself becomes the SipListener of its provider.
        String localProto = sipUtilComponent.verifyProto(defaultProto, proto);
        int remotePort = sipUtilComponent.verifyRemotePort(extRemotePort);
        try {
            AddressPort localAddressPort = getLocalAddress(requestAddress, remotePort);
            // The port has already been recorded in localPorts when this check fails.
            if (localAddressPort.getAddress() == null) {
                throw new SipClientException("Not found local address.");
            }

            // Authentication uses the auth user name and password. The SIP domain stored here is
            // also the key the session is filed under below.
            UserCredentials userCredentials = new SipUserCredentialsImplemented(login,
                                                                                password,
                                                                                sipUtilComponent.createHeaderSipAddress(extension, remoteAddress, remotePort,
                                                                                                                        localProto).toString());

            String contactHeaderAddress = sipUtilComponent.createSipAddress(extension, remoteAddress, remotePort,
                                                                                                              localProto).toString();
            SipSessionProperties sessionProperties = SipSessionProperties.builder()
                    .sipStack((SipStackExt) sipFactory.createSipStack(sipUtilComponent.getStackProperties()))
                    .provider(provider)
                    .extension(extension)
                    .userCredentials(userCredentials)
                    .contactHeaderAddress(contactHeaderAddress)
                    .requestAddress(requestAddress)
                    .remoteAddress(remoteAddress)
                    .remotePort(remotePort)
                    .localProto(localProto)
                    .localAddress(localAddressPort.getAddress().getHostAddress())
                    .localPort(localAddressPort.getPort())
                    .isInited(true)
                    .isSentCredentials(false)
                    .tag(sipUtilComponent.initRandomValue())
                    .branch(sipUtilComponent.initRandomValue())
                    .rInstance(sipUtilComponent.initRandomValue())
                    .serviceSessionId(serviceSessionId)
                    .expirationDate(sipUtilComponent.setRegisterExpirationTime(registerTimeout))
                    .sipSessionListener(listener)
                    .currentStatus(SipConnectionStatus.INITED)
                    .build();
            // The session is passed as the listener, so SIP events for this provider reach it
            // directly.
            SipProvider sipProvider = initSipProvider(localAddressPort.getAddress().getHostAddress(),
                                                      localAddressPort.getPort(),
                                                      localProto,
                                                      sessionProperties,
                                                      sessionProperties.getSipStack());
            sessionProperties.setSipProvider(sipProvider);
            String key = userCredentials.getSipDomain();
            sipProvidersProperties.put(key, sessionProperties);
        } catch (IOException exIO) {
            log.error("init IOException: ", exIO);
            throw new SipClientException("Cannot get local address.");
        } catch (PeerUnavailableException exPeer) {
            log.error("init PeerUnavailableException: ", exPeer);
            throw new SipClientException("Cannot create peer.");
        } catch (Exception exCommon) {
            log.error("Cannot create session: ", exCommon);
            throw new SipClientException("Common exception.");
        }
    }

    // a stack whose listening point or provider cannot be created is stopped, so that its threads end
    private SipProvider initSipProvider(String localAddress, int localPort, String localProto, SipListener listener,
            SipStackExt sipStack) throws SipClientException {
        try {
            ListeningPoint lp = sipStack.createListeningPoint(localAddress, localPort, localProto);
            SipProvider sipProvider = sipStack.createSipProvider(lp);
            // The provider is returned only after the listener is attached. On any listed failure
            // the stack is stopped and the error rethrown.
            sipProvider.addSipListener(listener);
            return sipProvider;
        } catch (TransportNotSupportedException exTs) {
            sipStack.stop();
            log.error("initSipStack TransportNotSupportedException: ", exTs);
            throw new SipClientException("Transport Not Supported.");
        } catch (InvalidArgumentException exIa) {
            sipStack.stop();
            log.error("initSipStack InvalidArgumentException: ", exIa);
            throw new SipClientException("Invalid Argument.");
        } catch (ObjectInUseException exOu) {
            sipStack.stop();
            log.error("initSipStack ObjectInUseException: ", exOu);
            throw new SipClientException("Object In Use.");
        } catch (TooManyListenersException exTm) {
            sipStack.stop();
            log.error("initSipStack TooManyListenersException: ", exTm);
            throw new SipClientException("Too Many Listeners.");
        }
    }

    /**
     * Returns empty for a bypass config or on any failure, after reporting CONNECTED or
     * DISCONNECTED respectively. Otherwise it returns the stored session for this config.
     */
    public Optional<SipSessionProperties> getSipSessionProperties(final SipConfigItem config,
                                                                 final SipRequestType requestType,
                                                                 final SipSessionListener listener) {
        if (config.isBypassConfig()) {
            sipSocketIoService.sendStatusByRequestType(requestType,
                                                                                       config.getId(),
                                                                                       SipConnectionStatus.CONNECTED,
                                                                                       config.getSession(),
                                                                                       "success");
            return Optional.empty();
        }

        String requestAddress = config.getDomain();
        try {
            // A DNS failure is only logged. The request address then stays the domain and the
            // config keeps its own port.
            DnsRecordSocket providerSocket = dnsLookupService.getIpAddressFromDns(config.getDomain(),
                                                                                  sipUtilComponent.verifyProto(defaultProto, config.getProtocol()));
            // The config item is modified in place: its request address and port are replaced by
            // the DNS result.
            config.setRequestAddress(providerSocket.getAddress());
            requestAddress = providerSocket.getAddress();
            config.setPort(String.valueOf(providerSocket.getPort()));
            log.info("getSipSessionProperties for: {} lookup address: {}", config.getDomain(), providerSocket.getAddress());
        } catch (NamingException | IOException | RuntimeException exception) {
            log.error("Cannot find provider socket for domain: {} {}", config.getDomain(), exception.getMessage(), exception);
        }
        log.info("getSipSessionProperties result config: {}", config);
        try {
            // A null or non-numeric port makes parseInt throw here. The catch then reports
            // DISCONNECTED with the exception message.
            String key = sipUtilComponent.createHeaderSipAddress(config.getUserName(),
                                                                 config.getDomain(),
                                                                 Integer.parseInt(config.getPort()),
                                                                 sipUtilComponent.verifyProto(defaultProto, config.getProtocol())).toString();
            // An existing session is reused unchanged; the listener argument only matters when a
            // session is first created.
            if (!sipProvidersProperties.containsKey(key)) {
                initProviderProperties(config.getProvider(),
                                       requestAddress,
                                       config.getDomain(),
                                       Integer.parseInt(config.getPort()),
                                       config.getProtocol(),
                                       config.getUserName(),
                                       config.getAuthUsername(),
                                       config.getPassword() == null ? "" : config.getPassword(),
                                       config.getSession(),
                                       listener);
            }
            // Request type and config id are overwritten on every call, so the latest caller's
            // values win for a shared session.
            sipProvidersProperties.get(key).setRequestType(requestType);
            sipProvidersProperties.get(key).setConfigId(config.getId());
            return Optional.of(sipProvidersProperties.get(key));
        } catch (Exception exception) {
            log.error("Sip properties exception: {}", exception.getMessage(), exception);
            sipSocketIoService.sendStatusByRequestType(requestType,
                    config.getId(),
                    SipConnectionStatus.DISCONNECTED,
                    config.getSession(),
                    exception.getMessage());
            return Optional.empty();
        }

    }

    public void sendIncomingPhoneCallForSipBypass(final SipConfigItem config) {
        if (config.isBypassConfig()) {
            // Only bypass configs trigger this invite, which always uses the same fixed pair of
            // numbers.
            sipSocketIoService.sendInviteRequest("012345678", "+490000000");
        }
    }

    public void removeSessionProperties(final String key) {
        sipProvidersProperties.remove(key);
    }

    /**
     * The local address is looked up first through SipLocalAddressComponent.getAddress. If that
     * gives null, the UDP route to the remote is tried, then TCP.
     */
    private AddressPort getLocalAddress(final String remoteIpAddress, final int remotePort) throws IOException {
        String localAddress = SipLocalAddressComponent.getAddress(remoteIpAddress);
        log.debug("local search for {} is: {}", remoteIpAddress, localAddress);
        InetAddress searchLocalAddress;
        if (localAddress != null) {
            searchLocalAddress = InetAddress.getByName(localAddress);
        } else {
            searchLocalAddress = SipLocalAddressComponent.getUdpConnectionLocalAddress(sipUtilComponent.getInetAddress(remoteIpAddress, remotePort));
            if (searchLocalAddress == null) {
                searchLocalAddress = SipLocalAddressComponent.getTcpConnectionLocalAddress(sipUtilComponent.getInetAddress(remoteIpAddress, remotePort));
            }
        }
        int currentLocalPort;
        // For example, with sip.settings.port 5060, successive sessions get 5060, 5061, 5062.
        if (localPorts.isEmpty()) {
            currentLocalPort = localPort;
        } else {
            currentLocalPort = localPorts.get(localPorts.size() - 1) + 1;
        }
        localPorts.add(currentLocalPort);
        return new AddressPort(searchLocalAddress, currentLocalPort);
    }

    /**
     * Returns false for a null session, and for a SIP_CONFIG_REQUEST session, which is detached
     * from its provider and removed from the map without sending an unregister. Returns true for
     * every other request type.
     */
    public boolean verifyTestConnectionAndClearIt(final SipSessionProperties session) {
        if (session == null) {
            log.warn("session is null.");
            return false;
        }

        if (SipRequestType.SIP_CONFIG_REQUEST.equals(session.getRequestType())) {
            session.getSipProvider().removeSipListener(session);
            session.setSipSessionListener(null);
            removeSessionProperties(session.getUserCredentials().getSipDomain());
            return false;
        }
        return true;
    }

    public boolean isInited() {
        // True once init() has created the map, even before any session exists.
        return sipProvidersProperties != null;
    }

    /**
     * Pairs the chosen local interface address with the local port assigned to one session.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    static class AddressPort {
        private InetAddress address;
        private int         port;
    }
}
