/*
 * Applies a new list of SIP configuration items on a background thread once SipClientProperties
 * has been initialised. Every stored session whose key matches none of the new items is
 * unregistered and dropped first. Then each item is passed to SipClientService with
 * SIP_INIT_REQUEST so it can register. A stored map key is compared with a header SIP address
 * built from the item's user name, domain, port and protocol.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sip;

import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipConfigItem;
import de.zendario.pizzaprocloud.desktopclient.util.ThreadUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ConfigurationActuatorService {

    @Autowired
    private SipClientService sipClientService;
    @Autowired
    private SipClientProperties sipClientProperties;
    @Autowired
    private SipUtilComponent  sipUtilComponent;

    public void registerProvidersWhenSipReady(final List<SipConfigItem> configItems) {
        // The caller returns at once. The thread polls every 100 ms with no timeout until init()
        // has created the provider map, which is what isInited checks.
        new Thread(() -> {
            while (!sipClientProperties.isInited()) {
                ThreadUtil.sleep(100L);
            }
            // Stale sessions are removed before the new items register.
            verifyRemovedProviders(configItems);
            configItems.forEach(configItem ->
                                            sipClientService.processRegister(configItem, SipRequestType.SIP_INIT_REQUEST));
        }).start();
    }

    public void verifyRemovedProviders(final List<SipConfigItem> configItems) {
        if (sipClientProperties.getSipProvidersProperties() == null) {
            return;
        }
        // The matching values are collected into a list before the forEach.
        // processUnregisterAndDeleteProvider removes entries from this same map, so streaming the
        // map directly while it shrinks would modify it mid-iteration.
        sipClientProperties.getSipProvidersProperties().entrySet()
                .parallelStream()
                .filter(properties -> !isOldProviderPresentInNewConfigs(properties.getKey(), configItems))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList()).stream()
                .forEach(property -> processUnregisterAndDeleteProvider(property));
    }

    /**
     * Returns true when at least one item produces a key equal to oldKey. An empty item list makes
     * every stored session count as removed.
     */
    private boolean isOldProviderPresentInNewConfigs(final String oldKey, final List<SipConfigItem> configItems) {
        return configItems.parallelStream()
                .filter(config -> getSipProviderKey(config).equals(oldKey))
                .findAny()
                .orElse(null) != null;
    }

    private String getSipProviderKey(SipConfigItem configItem) {
        // Integer.parseInt throws NumberFormatException if the item's port is null or not numeric.
        return sipUtilComponent.createHeaderSipAddress(configItem.getUserName(), configItem.getDomain(),
                Integer.parseInt(configItem.getPort()), configItem.getProtocol()).toString();
    }

    /**
     * Sends a REGISTER with expiry 0, detaches the session as the provider's listener and clears
     * its session listener. It then deletes the map entry under the credentials' SIP domain, the
     * key the entry was stored under.
     */
    private void processUnregisterAndDeleteProvider(final SipSessionProperties session) {
        sipClientService.sendRegister(true, session);
        session.getSipProvider().removeSipListener(session);
        session.setSipSessionListener(null);
        sipClientProperties.removeSessionProperties(session.getUserCredentials().getSipDomain());
    }

}
