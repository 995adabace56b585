/*
 * Exposes a GET endpoint that tells a client whether sound is currently muted.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sound;

import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
public class SoundController {

	private final LocalProperties localProperties;

	@GetMapping(value = "/application/sound")
	public ResponseEntity<SoundStateResponse> getSoundState() {
		// The muted flag is read from local properties on each request, so it follows the current
		// music setting; the answer is always 200 OK.
		return ResponseEntity.ok(new SoundStateResponse(localProperties.isMusicDisabled()));
	}

}
