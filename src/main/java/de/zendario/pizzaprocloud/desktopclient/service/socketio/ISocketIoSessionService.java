/*
 * Contract for reaching the held socket session, handling parsed server messages and sending
 * messages over the socket.
 */
package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import de.zendario.pizzaprocloud.desktopclient.dto.SocketMessage;
import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketIoSession;

public interface ISocketIoSessionService {

    SocketIoSession getSocketSession();

    void handleServerMessage(SocketMessage<?> socketMessage);

    void sendMessage(SocketMessage<?> socketMessage);

}
