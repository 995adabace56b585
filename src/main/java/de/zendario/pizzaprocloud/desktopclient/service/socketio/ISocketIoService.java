/*
 * Contract for connecting, disconnecting and recreating the socket connection and for passing it
 * server messages; connecting reports its outcome through a future.
 */
package de.zendario.pizzaprocloud.desktopclient.service.socketio;

import de.zendario.pizzaprocloud.desktopclient.service.socketio.dto.SocketConnectionStatus;

import java.util.concurrent.CompletableFuture;

public interface ISocketIoService {

    CompletableFuture<SocketConnectionStatus> connectSocket();

    void disconnectSocket();

    void reconnectSocket();

    void handleServerMessage(String message);

}
