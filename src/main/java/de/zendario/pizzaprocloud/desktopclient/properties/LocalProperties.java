/*
 * Spring bean holding the client's local settings. After construction it is loaded from
 * settings.json in the working folder, and saveToFile writes it back as JSON. The load step merges
 * the file into this object; if no device id was stored, it makes one and saves it at once.
 */
package de.zendario.pizzaprocloud.desktopclient.properties;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.service.mode.DesktopMode;
import de.zendario.pizzaprocloud.desktopclient.service.mode.MusicMode;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.annotation.PostConstruct;

import lombok.Data;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The client's local settings, kept as JSON in the working folder.
 */
@Service
@Data
@Slf4j
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalProperties {

    private static final String SETTINGS = "settings";

    @JsonIgnore
    @ToString.Exclude
    private final FileReaderService fileReaderService;

    private String deviceId;
    /**
     * Ignored by Jackson, so this value is never stored and a new one is made on every start.
     */
    @JsonIgnore
    private String deviceStartupId = UUID.randomUUID().toString();
    private String login;
    @ToString.Exclude
    private String password;
    private String companyIndex;
    private DesktopMode mode = DesktopMode.CASH_REGISTER;
    private MusicMode musicMode = MusicMode.MUSIC_ENABLED;
    private boolean startOnBoot;

    @PostConstruct
    void load() throws IOException {
        String settings = fileReaderService.readFile(fileOf(SETTINGS).getPath());
        if (settings != null) {
            // Only the fields present in the JSON are overwritten, so the defaults stay for any
            // keys the file lacks.
            new ObjectMapper().readerForUpdating(this).readValue(settings);
        }
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            saveToFile(SETTINGS);
        }
    }

    public synchronized void saveToFile(String name) {
        try {
            new ObjectMapper().writeValue(fileOf(name), this);
        } catch (IOException exception) {
            // Write failures are only logged, so callers never see them.
            log.error("Cannot save the settings to {}", fileOf(name), exception);
        }
    }

    @JsonIgnore
    public boolean isCashRegisterMode() {
        // Any mode other than KIOSK, including null, counts as cash register mode.
        return mode != DesktopMode.KIOSK;
    }

    @JsonIgnore
    public boolean isMusicDisabled() {
        return musicMode == MusicMode.MUSIC_DISABLED;
    }

    private static File fileOf(String name) {
        return new File(name + ".json");
    }
}
