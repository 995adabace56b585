/*
 * Connection states of the Socket.IO link, each paired with the HTTP status it reports.
 */
package de.zendario.pizzaprocloud.desktopclient.service.socketio.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
@AllArgsConstructor
public enum SocketStatus {

	/**
	 * Only CONNECTED maps to 200 OK; a pending connection and a failed one both report 400 Bad
	 * Request.
	 */
	CONNECTED(HttpStatus.OK), CONNECTING(HttpStatus.BAD_REQUEST), CONNECTION_ERROR(HttpStatus.BAD_REQUEST);

	private final HttpStatus httpStatus;

}
