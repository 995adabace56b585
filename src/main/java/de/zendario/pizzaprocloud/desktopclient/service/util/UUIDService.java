/*
 * Produces a new random version 4 UUID in its 36-character text form on each call.
 */
package de.zendario.pizzaprocloud.desktopclient.service.util;

import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class UUIDService {

	public String generateNewUUID() {
		return UUID.randomUUID().toString();
	}

}
