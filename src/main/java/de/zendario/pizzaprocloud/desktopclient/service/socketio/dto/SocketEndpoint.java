package de.zendario.pizzaprocloud.desktopclient.service.socketio.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Socket.io target split into base url and path, as the fake /connections endpoint answers it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SocketEndpoint {

	private String url;
	private String path;

}
