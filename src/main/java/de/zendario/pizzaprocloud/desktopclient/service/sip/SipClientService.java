package de.zendario.pizzaprocloud.desktopclient.service.sip;

import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipConfigItem;
import de.zendario.pizzaprocloud.desktopclient.util.ThreadUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.message.Request;
import javax.sip.message.Response;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Receives SIP events for every session and runs one register loop and one subscribe loop per
 * session on a shared pool. Each loop is keyed by the SIP domain of the session's user
 * credentials.
 */
@Service
@Slf4j
public class SipClientService implements SipSessionListener {
    @Autowired
    private SipClientProperties sipClientProperties;

    @Autowired
    private SipResponseService responseService;

    @Autowired
    private RegistrationRequestComponent registrationRequestComponent;

    @Autowired
    private SubscribeRequestComponent subscribeRequestComponent;

    @Value("${sip.subscribe.timeout}")
    private int subscriberTimeout;

    /**
     * True while the subscribe loop of a domain should keep running. The entry is removed only by
     * that loop when it exits.
     */
    private Map<String, Boolean> subscribeThreads;
    // the register loop that currently owns each session
    private Map<String, Object> registerThreads;
    /**
     * Last CSeq stored per domain. A missing entry means the next REGISTER uses 1.
     */
    private Map<String, Long> registerCseq;

    /**
     * Each register or subscribe loop holds one pool thread for as long as it runs. Once 100 loops
     * are running, further loops wait in the queue.
     */
    private final ExecutorService threadsExecutor = Executors.newFixedThreadPool(100);

    @Override
    public void processRequest(RequestEvent requestEvent, SipSessionProperties session) {
        // Only OPTIONS, NOTIFY and INVITE get a response. Any other method is logged and left
        // unanswered.
        switch (requestEvent.getRequest().getMethod()) {
            case Request.OPTIONS:
                responseService.responseOptions(requestEvent, session);
                break;
            case Request.NOTIFY:
                responseService.responseNotify(requestEvent, session);
                break;
            case Request.INVITE:
                responseService.responseInvite(requestEvent, session);
                break;
            default:
                log.debug("Not found method for: {}", requestEvent.getRequest().getMethod());
                break;
        }
    }

    @Override
    public void processResponse(ResponseEvent responseEvent, SipSessionProperties session) {
        responseService.processResponse(responseEvent, session);
        // The response service runs first, so it sees the first 401 of a registration cycle with
        // the flag still false. Any later 401 in the same cycle sees it true.
        if (responseEvent.getResponse().getStatusCode() == Response.UNAUTHORIZED
            && !session.isSentCredentials()) {
            session.setSentCredentials(true);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent timeoutEvent, SipSessionProperties session) {
        log.debug("processTimeout: {}", timeoutEvent);
        responseService.processTimeout(session);
    }

    @Override
    public void processIOException(IOExceptionEvent exceptionEvent, SipSessionProperties session) {
        log.debug("processIOException: {}", exceptionEvent);
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent, SipSessionProperties session) {
        log.debug("processTransactionTerminated: {}", transactionTerminatedEvent);
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent, SipSessionProperties session) {
        log.debug("processDialogTerminated: {}", dialogTerminatedEvent);
    }

    /**
     * The maps are created here, not at construction. This must run before any register or
     * subscribe call reaches them.
     */
    public void init() {
        sipClientProperties.init();
        subscribeThreads = new HashMap<>();
        registerThreads = new HashMap<>();
        registerCseq = new HashMap<>();
    }

    /**
     * The bypass call thread starts even when no session is produced for the config.
     */
    public synchronized void processRegister(SipConfigItem config, SipRequestType requestType) {
        sipClientProperties.getSipSessionProperties(config, requestType, this)
                .ifPresent(session -> {
                    session.setServiceSessionId(config.getSession());
                    reRegistration(session);
                });

        // after a delay, send the incoming call used for the SIP bypass
        new Thread(() -> {
            // 10000 ms, so the bypass call goes out 10 s after registration was started.
            ThreadUtil.sleep(10000);
            sipClientProperties.sendIncomingPhoneCallForSipBypass(config);
        }).start();
    }

    /**
     * true sends an unregister and ends the domain's loop. false starts a loop unless one already
     * exists for the domain.
     */
    public void sendRegister(boolean isUnregister, SipSessionProperties session) throws SipClientException {
        // unregister, or start the periodic registration
        if (isUnregister) {
            stopRegister(session);
        } else {
            addRegisterThread(session);
        }
    }

    public void sendSubscribe(SipSessionProperties session) throws SipClientException {
        addSubscribeThread(session);
    }

    /**
     * Runs on its own thread so the caller returns at once. It waits 100 ms, then unregisters an
     * already initialised session, waits 200 ms more, then starts a fresh loop.
     */
    private void reRegistration(SipSessionProperties session) {

        new Thread(() -> {
            ThreadUtil.sleep(100);
            try {
                // Only an initialised session has a registration to drop.
                if (session.isInited()) {
                    // unregister
                    sendRegister(true, session);
                }

                // add to pool executors register
                ThreadUtil.sleep(200);
                // The unregister removed the domain's entry, so this passes the presence check and
                // starts a new loop. The old loop exits at its next check.
                sendRegister(false, session);

            } catch (SipClientException exSip) {
                log.error("error in authorization process: ", exSip);
            }
        }).start();
    }

    /* SUBSCRIBE */

    // ====================================================================
    // Subscribe status system
    // ====================================================================

    private synchronized void addSubscribeStatus(SipSessionProperties session) {
        // Sessions that share a SIP domain share one subscribe loop.
        subscribeThreads.put(session.getUserCredentials().getSipDomain(), true);
    }

    private synchronized boolean getSubscribeStatus(String sessionId) {
        // Unboxes the stored flag, so the key must be present. A missing key throws
        // NullPointerException.
        return subscribeThreads.get(sessionId);
    }

    private synchronized void removeSubscribeStatus(String sessionId) {
        subscribeThreads.remove(sessionId);
    }

    private synchronized boolean containsSubscribeStatus(String sessionId) {
        return subscribeThreads.containsKey(sessionId);
    }

    // ====================================================================
    // Subscribe logic
    // ====================================================================
    private void addSubscribeThread(SipSessionProperties session) {
        // A second call for the same domain returns without starting another loop.
        String sessionId = session.getUserCredentials().getSipDomain();
        if (containsSubscribeStatus(sessionId)) {
            log.debug("addSubscribeThread session: {} present yet", sessionId);
            return;
        }
        addSubscribeStatus(session);

        threadsExecutor.submit(() -> {
            // Each pass sends SUBSCRIBE, then sleeps subscriberTimeout seconds, e.g. 60 gives
            // 60_000 ms.
            while (getSubscribeStatus(sessionId)) {
                subscribeRequestComponent.sendSubscribe(session);
                ThreadUtil.sleep(subscriberTimeout * 1000);
            }
            // Until this runs, no new subscribe loop can start for the domain.
            removeSubscribeStatus(sessionId);
        });
    }



    /* REGISTER */

    // ====================================================================
    // Register status system
    // ====================================================================
    private synchronized void addRegisterStatus(SipSessionProperties session, Object registerLoop) {
        // The value is the token of the loop that owns the domain.
        registerThreads.put(session.getUserCredentials().getSipDomain(), registerLoop);
    }

    /**
     * Compares by identity. A loop stops once its token is removed or replaced by another loop's
     * token.
     */
    private synchronized boolean getRegisterStatus(String sessionId, Object registerLoop) {
        return registerThreads.get(sessionId) == registerLoop;
    }

    private synchronized void removeRegisterStatus(String sessionId) {
        registerThreads.remove(sessionId);
    }

    private synchronized boolean containsRegisterStatus(String sessionId) {
        return registerThreads.containsKey(sessionId);
    }

    // ====================================================================
    // Register logic
    // ====================================================================
    public synchronized void stopRegister(SipSessionProperties session) {
        // Removing the entry makes the running loop exit at its next check, which can be up to 240
        // s later while it sleeps.
        String sessionId = session.getUserCredentials().getSipDomain();
        removeRegisterStatus(sessionId);
        // The unregister always goes out with CSeq 1, not the stored value.
        registrationRequestComponent.sendRegister(true, session, 1);
    }

    private void addRegisterThread(SipSessionProperties session) {
        String sessionId = session.getUserCredentials().getSipDomain();
        if (containsRegisterStatus(sessionId)) {
            log.debug("addRegisterThread session: {} present yet", sessionId);
            return;
        }
        log.debug("addRegisterThread session: {} ", sessionId);
        // A new token per loop lets a loop started after a stop be told apart from the old one
        // that is still sleeping.
        Object registerLoop = new Object();
        addRegisterStatus(session, registerLoop);

        // a loop ends once the session is stopped or a newer loop took it over
        threadsExecutor.submit(() -> {
            while (getRegisterStatus(sessionId, registerLoop)) {
                // Reset before each REGISTER so processResponse can mark the first 401 of this
                // cycle.
                session.setSentCredentials(false);
                // Uses the CSeq last stored through setRegisterCseq, or 1 if none is stored.
                registrationRequestComponent.sendRegister(false, session, getRegisterCseq(sessionId));
                // 240_000 ms, so one REGISTER every 4 minutes.
                ThreadUtil.sleep(240_000);
            }
            // a newer loop of the session keeps its cseq
            if (!containsRegisterStatus(sessionId)) {
                removeRegisterCseq(sessionId);
            }
        });
    }



    // ====================================================================
    // Register cseq
    // ====================================================================
    public synchronized void setRegisterCseq(SipSessionProperties session, long sequenceNumber) {
        // Keyed by domain. The next REGISTER of that domain's loop reads this value.
        registerCseq.put(session.getUserCredentials().getSipDomain(), sequenceNumber);
    }

    private synchronized long getRegisterCseq(String sessionId) {
        // Defaults to 1 when no CSeq has been stored for the domain.
        return registerCseq.get(sessionId) == null ? 1 : registerCseq.get(sessionId);
    }

    private synchronized void removeRegisterCseq(String sessionId) {
        registerCseq.remove(sessionId);
    }
}
