/*
 * Routes each message from the server, by its type string, to the desktop service that acts on it,
 * and sends client messages back over the current socket. Incoming payloads are converted into
 * event classes with the shared ObjectMapper before being handed on, and a type with no case is
 * only logged. Outgoing messages go out only while the session holds a socket, so a send before a
 * connection exists drops the message without error.
 */
package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.dto.SocketMessage;
import de.zendario.pizzaprocloud.desktopclient.event.order.OrderDto;
import de.zendario.pizzaprocloud.desktopclient.event.phone.DesktopVoipConnectionRequestedEvent;
import de.zendario.pizzaprocloud.desktopclient.event.phone.DesktopVoipListProvidedEvent;
import de.zendario.pizzaprocloud.desktopclient.service.cashdrawer.ICashDrawerService;
import de.zendario.pizzaprocloud.desktopclient.service.cashdrawer.dto.CashDrawerOpenRequest;
import de.zendario.pizzaprocloud.desktopclient.service.clientMonitor.IClientMonitorService;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.PrintQueuePollService;
import de.zendario.pizzaprocloud.desktopclient.service.sip.ConfigurationActuatorService;
import de.zendario.pizzaprocloud.desktopclient.service.sip.SipClientService;
import de.zendario.pizzaprocloud.desktopclient.service.sip.SipRequestType;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketIoSession;
import de.zendario.pizzaprocloud.desktopclient.service.sound.OrderSoundService;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class SocketIoSessionService implements ISocketIoSessionService {
    private final ObjectMapper objectMapper;
    private final ICashDrawerService cashDrawerService;
    private final OrderSoundService orderSoundService;
    private final SipClientService sipClientService;
    private final ConfigurationActuatorService configurationActuator;
    private final IClientMonitorService clientMonitorService;
    private final PrintQueuePollService printQueuePollService;
    /**
     * One session per service instance, exposed by the getter; sendMessage only emits while this
     * session's socket is present.
     */
    @Getter
    private final SocketIoSession socketSession = SocketIoSession.builder()
            .build();

    /**
     * This method handles the server message and processes it accordingly.
     * @param socketMessage The server message to be handled.
     */
    @Override
    public void handleServerMessage(SocketMessage<?> socketMessage) {
        String messageType = socketMessage.getType();

        // The String switch compares types exactly, module prefix included, so a type spelled any
        // other way falls through to the warning. A null type makes the switch throw a
        // NullPointerException.
        switch (messageType) {
            case "printer.PRINT_TASKS_QUEUED_EVENT" -> {
                log.info("MESSAGE EVENT: {}", messageType);
                // Only triggers a print queue poll; the message data is neither read nor logged
                // here.
                printQueuePollService.pollSoon();
            }
            case "printer.DESKTOP_PRINTER_CASH_DRAWER_OPEN_REQUESTED_EVENT" -> {
                log.info("MESSAGE EVENT: {} {}", messageType, socketMessage.getData());
                cashDrawerService.openCashDrawer(objectMapper.convertValue(socketMessage, CashDrawerOpenRequest.class));
            }
            case "phone.DESKTOP_VOIP_CONNECTION_REQUESTED_EVENT" -> {
                log.info("MESSAGE EVENT: {} {}", messageType, socketMessage.getData());
                // The loosely typed data payload is converted into the event class so that its
                // VoIP settings reach the SIP client as a configuration-request registration.
                DesktopVoipConnectionRequestedEvent event = objectMapper.convertValue(socketMessage.getData(), DesktopVoipConnectionRequestedEvent.class);
                sipClientService.processRegister(event.getVoip(), SipRequestType.SIP_CONFIG_REQUEST);
            }
            case "phone.DESKTOP_VOIP_LIST_PROVIDED_EVENT" -> {
                log.info("MESSAGE EVENT: {} {}", messageType, socketMessage.getData());
                DesktopVoipListProvidedEvent voipList = objectMapper.convertValue(socketMessage.getData(), DesktopVoipListProvidedEvent.class);
                // Passes the provided VoIP list to the configuration actuator for registration.
                configurationActuator.registerProvidersWhenSipReady(voipList.getVoipList());
            }
            case "order-view.ORDER_PLACED_EVENT" -> {
                log.info("MESSAGE EVENT: {} {}", messageType, socketMessage.getData());
                // The order data is converted to an OrderDto, which the sound service receives for
                // the new-order signal.
                orderSoundService.playNewOrderSignal(objectMapper.convertValue(socketMessage.getData(), OrderDto.class));
            }
            case "cashdesk.CLIENT_MONITOR_ACTIVATED_EVENT" -> {
                log.info("MESSAGE EVENT: {} {}", messageType, socketMessage.getData());
                clientMonitorService.startClientMonitor();
            }
            case "cashdesk.CLIENT_MONITOR_DEACTIVATED_EVENT" -> {
                log.info("MESSAGE EVENT: {} {}", messageType, socketMessage.getData());
                clientMonitorService.stopClientMonitor();
                clientMonitorService.startClientMonitor();
            }
            // Unknown types are logged with their data and otherwise ignored, so an event this
            // client does not know does not stop later messages from being handled.
            default -> log.warn("UNKNOWN EVENT: {} {}", messageType, socketMessage.getData());
        }
    }

    /**
     * Sends a message to the socket session.
     * If the socket session is present, the message is converted to a JSON string using the object mapper.
     * If an exception occurs during the conversion, the error message is logged.
     *
     * @param message the message to be sent
     */
    @Override
    public void sendMessage(SocketMessage<?> message) {
        // getSocket yields an Optional; with no socket present the lambda is skipped and the
        // message is dropped without any log entry.
        socketSession.getSocket()
                .ifPresent(socket -> {
                    try {
                        var messageString = objectMapper.writeValueAsString(message);
                        // The whole message is serialized first and emitted as one JSON string
                        // under the "client-message" event, not as an object.
                        socket.emit("client-message", messageString);
                    } catch (JsonProcessingException exception) {
                        // A serialization failure is only logged: nothing is sent, and the caller
                        // gets no exception.
                        log.error(exception.getMessage(), exception);
                    }
                });
    }
}
