/*
 * Decides whether a newly received order should trigger the audible alert and, if so, passes the
 * fixed MIDI file name to the injected SoundPlayer. The mode and music settings are read from
 * LocalProperties on every call, so a change applies to the next order.
 */
package de.zendario.pizzaprocloud.desktopclient.service.sound;

import de.zendario.pizzaprocloud.desktopclient.event.order.OrderDto;
import de.zendario.pizzaprocloud.desktopclient.event.order.OrderPlatformMetaDataDto;
import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.mode.DesktopMode;
import de.zendario.pizzaprocloud.desktopclient.service.mode.MusicMode;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class OrderSoundService {

	private static final String NEW_ORDER_SOUND = "play.mid";

	private final LocalProperties localProperties;
	private final SoundPlayer soundPlayer;

	public void playNewOrderSignal(final OrderDto order) {
		OrderPlatformMetaDataDto platformMetaData = order.getPlatformMetaData();
		DesktopMode mode = localProperties.getMode();
		MusicMode musicMode = localProperties.getMusicMode();

		// No sound plays when the order has no platform metadata, the client runs in kiosk mode,
		// or music is disabled; the metadata check also keeps the log line below from
		// dereferencing null.
		if ((platformMetaData == null) || (mode == DesktopMode.KIOSK) || (musicMode == MusicMode.MUSIC_DISABLED)) {
			return;
		}

		log.info("received sound message. sourcePlatform: {}, orderType: {}, musicMode: {}, orderId {}",
				platformMetaData.getPlatformType(), order.getOrderType(), musicMode, order.getOrderId());

		// With LocalMidiSoundPlayer this returns immediately, because playback runs on its own
		// thread.
		soundPlayer.play(NEW_ORDER_SOUND);
	}

}
