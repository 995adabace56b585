package de.zendario.pizzaprocloud.desktopclient.properties;

import static org.assertj.core.api.Assertions.assertThat;

import de.zendario.pizzaprocloud.desktopclient.service.mode.DesktopMode;
import de.zendario.pizzaprocloud.desktopclient.service.mode.MusicMode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LocalPropertiesTest {

    /**
     * A relative path, so it resolves against the working directory the tests run in.
     */
    private static final Path SETTINGS = Path.of("settings.json");
    private byte[] kept;

    @BeforeEach
    void keepSettings() throws Exception {
        // A user's existing file is held in memory and removed, so each test starts from defaults.
        // restoreSettings writes it back.
        kept = Files.exists(SETTINGS) ? Files.readAllBytes(SETTINGS) : null;
        Files.deleteIfExists(SETTINGS);
    }

    @AfterEach
    void restoreSettings() throws Exception {
        Files.deleteIfExists(SETTINGS);
        if (kept != null) {
            Files.write(SETTINGS, kept);
        }
    }

    private static LocalProperties started() throws Exception {
        LocalProperties properties = new LocalProperties(new FileReaderService());
        properties.load();
        return properties;
    }

    @Test
    void settingsSavedFromTheTrayAreReadBackAtTheNextStartWithTheSameDeviceId() throws Exception {
        LocalProperties first = started();
        assertThat(first.isCashRegisterMode()).isTrue();
        assertThat(first.isMusicDisabled()).isFalse();
        first.setMode(DesktopMode.KIOSK);
        first.setMusicMode(MusicMode.MUSIC_DISABLED);
        first.setLogin("demo");
        // Writes settings.json, which the next load() reads back.
        first.saveToFile("settings");

        LocalProperties next = started();

        assertThat(next.getDeviceId()).isEqualTo(first.getDeviceId()).isNotNull();
        // A new startup id on every load, and it is never written to the file.
        assertThat(next.getDeviceStartupId()).isNotEqualTo(first.getDeviceStartupId());
        assertThat(next.isCashRegisterMode()).isFalse();
        assertThat(next.isMusicDisabled()).isTrue();
        assertThat(next.getLogin()).isEqualTo("demo");
        assertThat(Files.readString(SETTINGS)).doesNotContain("deviceStartupId");
    }
}
