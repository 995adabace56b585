/*
 * Mutable holder for the current Socket.IO client socket, built or changed through the
 * Lombok-generated builder, setters and constructors.
 */
package de.zendario.pizzaprocloud.desktopclient.service.socketio.dto;

import io.socket.client.Socket;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class SocketIoSession {

	private Socket socket;

	/**
	 * An unset socket comes back as an empty Optional instead of null.
	 */
	public Optional<Socket> getSocket() {
		return Optional.ofNullable(socket);
	}

}
