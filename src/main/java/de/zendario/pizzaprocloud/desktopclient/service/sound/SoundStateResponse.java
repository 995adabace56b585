/*
 * JSON body for the sound-state endpoint, carrying whether sound is muted.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sound;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SoundStateResponse {

	private boolean muted;

}
