package de.zendario.pizzaprocloud.desktopclient.service.socketio.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Socket status with an optional text. When built empty, both fields are null.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SocketConnectionStatus {

	private SocketStatus status;
	private String message;

}
