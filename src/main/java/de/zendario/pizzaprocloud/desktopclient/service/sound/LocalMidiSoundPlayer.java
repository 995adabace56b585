/*
 * Plays a MIDI resource from the classpath on a new background thread, so the caller returns at
 * once while the sequencer loads and runs the file.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sound;

import java.io.IOException;
import java.net.URL;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class LocalMidiSoundPlayer implements SoundPlayer {

	@Override
	public void play(final String fileName) {
		Thread playThread = new Thread(() -> {
			try {
				// The leading slash resolves the name from the classpath root rather than from
				// this class's package.
				URL url = getClass().getResource("/" + fileName);

				Sequence sequence = MidiSystem.getSequence(url);

				Sequencer sequencer = MidiSystem.getSequencer();
				sequencer.open();
				// end of track (meta type 47): release the MIDI device
				sequencer.addMetaEventListener(meta -> {
					if (meta.getType() == 47) {
						sequencer.close();
					}
				});
				sequencer.setSequence(sequence);
				sequencer.start();

				sequencer.setLoopCount(1);
			} catch (InvalidMidiDataException | IOException | MidiUnavailableException exception) {
				// Load or device failures are only logged; the thread then ends and no sound
				// plays.
				log.error("Cannot play file: {}", fileName, exception);
			}
		});

		playThread.start();
	}

}
