/*
 * Plays a sound file by name; implementations decide how.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sound;

public interface SoundPlayer {

	void play(final String fileName);

}
