package de.zendario.pizzaprocloud.desktopclient.service.sound;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import de.zendario.pizzaprocloud.desktopclient.event.order.OrderDto;
import de.zendario.pizzaprocloud.desktopclient.event.order.OrderPlatformMetaDataDto;
import de.zendario.pizzaprocloud.desktopclient.properties.FileReaderService;
import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.mode.DesktopMode;
import de.zendario.pizzaprocloud.desktopclient.service.mode.MusicMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiSystem;

import org.junit.jupiter.api.Test;

class OrderSoundServiceTest {

    private final List<String> played = new ArrayList<>();
    private final LocalProperties localProperties = new LocalProperties(new FileReaderService());
    /**
     * played::add records the tune name instead of sounding it.
     */
    private final OrderSoundService service = new OrderSoundService(localProperties, played::add);
    private final OrderDto webOrder = OrderDto.builder().orderId("o1")
            .platformMetaData(OrderPlatformMetaDataDto.builder().platformType("WEB").build()).build();

    @Test
    void aNewOrderPlaysTheTuneInCashRegisterModeWithMusicOn() throws Exception {
        // Relies on the default properties being cash-register mode with music enabled.
        service.playNewOrderSignal(webOrder);

        assertThat(played).containsExactly("play.mid");
        // The resource must parse as a MIDI sequence of at least one tick, not merely exist.
        assertThat(MidiSystem.getSequence(getClass().getResource("/play.mid")).getTickLength()).isPositive();
    }

    @Test
    void nothingPlaysInKioskModeWithMusicOffOrWithoutPlatformData() {
        // Each of the three calls below fails exactly one condition, so each alone must keep the
        // tune silent.
        localProperties.setMode(DesktopMode.KIOSK);
        service.playNewOrderSignal(webOrder);
        localProperties.setMode(DesktopMode.CASH_REGISTER);
        localProperties.setMusicMode(MusicMode.MUSIC_DISABLED);
        service.playNewOrderSignal(webOrder);
        localProperties.setMusicMode(MusicMode.MUSIC_ENABLED);
        service.playNewOrderSignal(OrderDto.builder().orderId("o2").build());

        assertThat(played).isEmpty();
    }

    @Test
    void theTuneReleasesItsSequencerWhenItEnds() {
        // the sound card is stubs/asound.conf (ALSA_CONFIG_PATH, set by the build)
        new LocalMidiSoundPlayer().play("play.mid");

        // Waiting for the thread to appear first keeps the second wait from passing before
        // playback has started.
        await().atMost(5, TimeUnit.SECONDS).until(() -> sequencerThreads() > 0);
        // The sequencer thread must be gone within 10 s after the tune ends, which shows the
        // sequencer was released.
        await().atMost(10, TimeUnit.SECONDS).until(() -> sequencerThreads() == 0);
    }

    private static long sequencerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("Java Sound Sequencer")).count();
    }
}
