/*
 * Shows the client's icon in the system tray with a popup menu. The menu holds a version label,
 * optional migration and autostart items, mode and music toggles, and a log-out item. The
 * constructor stores the services and calls initPopup, which builds the menu through
 * setupResources and then adds the icon to the tray. Each toggle saves its choice to the local
 * settings. It then replaces itself with a new item whose label names the opposite action, at an
 * index computed from the two offset fields.
 */
package de.zendario.pizzaprocloud.desktopclient.tray;

import de.zendario.pizzaprocloud.desktopclient.DesktopClientApplication;
import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.autostart.AutostartService;
import de.zendario.pizzaprocloud.desktopclient.service.browser.BrowserService;
import de.zendario.pizzaprocloud.desktopclient.service.browser.RuntimeService;
import de.zendario.pizzaprocloud.desktopclient.service.migration.MigrationService;
import de.zendario.pizzaprocloud.desktopclient.service.migration.MigrationServiceImpl;
import de.zendario.pizzaprocloud.desktopclient.service.mode.DesktopMode;
import de.zendario.pizzaprocloud.desktopclient.service.mode.MusicMode;
import de.zendario.pizzaprocloud.desktopclient.util.ThreadUtil;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.ImageIcon;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class MainTrayIcon extends TrayIcon {
    private PopupMenu popup;
    private final SystemTray tray;
    private final String serverVersion;
    private final MigrationService migrationService;
    private final BrowserService browserService;
    private final LocalProperties localProperties;
    private final RuntimeService runtimeService;
    private final AutostartService autostartService;
    /**
     * Each offset is 1 when its optional item (migration or autostart) is in the menu and 0
     * otherwise. They shift the insertion index of every item added after the optional ones,
     * including rebuilt toggles.
     */
    private int migrationOffset;
    private int autostartOffset;

    private static final String
            VERSION = "Version: ",
            MIGRATION = "Migration",
            AUTOSTART = "Autostart",
            AUTOSTART_ENABLED = "Autostart an",
            AUTOSTART_DISABLED = "Autostart aus",
            KIOSK_MODE = "Kiosk Modus",
            CASH_REGISTER_MODE = "Kasse Modus",
            MUSIC_ENABLED_MODE = "Musik an",
            MUSIC_DISABLED_MODE = "Musik aus",
            LOG_OUT_DESKTOP_CLIENT = "Desktop Client abmelden";

    public MainTrayIcon(MigrationService migrationService, @Value("${app.icon.main}") String icon,
                        @Value("${app.tooltip.main}") String tooltip,
                        @Value("${app.version}") String serverVersion, BrowserService browserService,
                        LocalProperties localProperties,
                        RuntimeService runtimeService,
                        AutostartService autostartService) {
        // The call to super must come first, so the image is built by the static createImage
        // before any field is set.
        super(createImage(icon, tooltip), tooltip);

        this.serverVersion = serverVersion;
        this.migrationService = migrationService;
        this.browserService = browserService;
        this.localProperties = localProperties;
        this.runtimeService = runtimeService;
        this.autostartService = autostartService;
        this.setImageAutoSize(true);
        // The tray must be set before initPopup, because setupResources adds the icon to it.
        this.tray = SystemTray.getSystemTray();

        initPopup();
    }

    void initPopup() {
        this.popup = new PopupMenu();

        try {
            setupResources();
        } catch (AWTException ex) {
            log.error("Cannot create setup.", ex);
            SystemTray.getSystemTray().remove(this);
            System.exit(0);
        }
    }

    public static Image createImage(String icon, String tooltip) {
        return new ImageIcon(MainTrayIcon.class.getResource("/" + icon), tooltip).getImage();
    }

    private void setupResources() throws AWTException {
        DesktopMode mode = localProperties.getMode();
        log.info("localProperties {}, mode {}", localProperties, mode);
        MusicMode musicMode = localProperties.getMusicMode();

        log.info("localProperties {}, musicMode {}", localProperties, musicMode);

        String versionStr = VERSION + this.serverVersion;
        MenuItem aboutItem = new MenuItem(versionStr);
        this.popup.insert(aboutItem, 0);

        // Items go in by index, so order matters. With both optional items supported, version goes
        // to 0 and migration to 1. Autostart then goes to 1, pushing migration to 2, and log-out
        // goes to 3. The mode toggle then takes 3 and the music toggle 4, leaving version,
        // autostart, migration, mode, music, log-out. With neither supported, the order is
        // version, mode, music, log-out.
        boolean migrationSupported = MigrationServiceImpl.isMigrationSupported(this.runtimeService);
        if (migrationSupported) {
            MenuItem migrationItem = new MenuItem(MIGRATION);
            this.popup.insert(migrationItem, 1);
            migrationItem.addActionListener(event -> {
                try {
                    migrationService.startMigrationProcess();
                } catch (FileNotFoundException e) {
                    displayMessage(MIGRATION, "Cannot find the file.", MessageType.ERROR);
                }
            });
        }

        this.migrationOffset = migrationSupported ? 1 : 0;

        boolean autostartSupported = this.autostartService.isSupported();
        if (autostartSupported) {
            createAutostartButton();
        }
        this.autostartOffset = autostartSupported ? 1 : 0;

        MenuItem exitItem = new MenuItem(LOG_OUT_DESKTOP_CLIENT);
        this.popup.insert(exitItem, 1 + this.migrationOffset + this.autostartOffset);
        exitItem.addActionListener(event -> {
            // The icon is removed and the Spring context closed on this thread. The process then
            // ends from a new thread after a one-second pause.
            this.tray.remove(this);
            SpringApplication.exit(DesktopClientApplication.getContext());

            new Thread(() -> {
                //wait to shutdown properly before exit.
                ThreadUtil.sleep(1000);
                System.exit(0);
            }).start();
        });

        // Labels name the state to switch to, so a client in kiosk mode shows Kasse Modus and one
        // with music disabled shows Musik an.
        String buttonNameStr = mode == DesktopMode.KIOSK ? CASH_REGISTER_MODE : KIOSK_MODE;
        createModeButton(buttonNameStr);

        String buttonName = musicMode == MusicMode.MUSIC_DISABLED ? MUSIC_ENABLED_MODE : MUSIC_DISABLED_MODE;
        createMusicModeButton(buttonName);

        this.setPopupMenu(this.popup);
        this.tray.add(this);
    }

    private void createModeButton(String buttonNameStr) {
        MenuItem modeItem = new MenuItem(buttonNameStr);
        String buttonName = buttonNameStr.equals(CASH_REGISTER_MODE) ? KIOSK_MODE : CASH_REGISTER_MODE;

        this.popup.insert(modeItem, 1 + this.migrationOffset + this.autostartOffset);

        modeItem.addActionListener(event -> {
            // The stored mode decides the flip, not the label: KIOSK becomes CASH_REGISTER and any
            // other value becomes KIOSK. The result is saved before the browser is closed and
            // restarted.
            DesktopMode mode = localProperties.getMode() == DesktopMode.KIOSK ? DesktopMode.CASH_REGISTER : DesktopMode.KIOSK;
            localProperties.setMode(mode);
            localProperties.saveToFile("settings");

            this.browserService.closeBrowser();

            try {
                // Blocks the menu's event thread for one second. An interrupt is rethrown
                // unchecked, which skips the browser restart and the menu rebuild.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }

            this.browserService.startMainBrowser();

            // The offsets are unchanged, so the new item lands at the same index with the opposite
            // label.
            this.popup.remove(modeItem);
            createModeButton(buttonName);
        });
    }

    private void createMusicModeButton(String buttonNameStr) {
        MenuItem musicModeItem = new MenuItem(buttonNameStr);
        String buttonName = buttonNameStr.equals(MUSIC_ENABLED_MODE) ? MUSIC_DISABLED_MODE : MUSIC_ENABLED_MODE;

        this.popup.insert(musicModeItem, 2 + this.migrationOffset + this.autostartOffset);

        musicModeItem.addActionListener(event -> {
            // Only the settings change here: MUSIC_DISABLED becomes MUSIC_ENABLED and any other
            // value becomes MUSIC_DISABLED.
            MusicMode musicMode = localProperties.getMusicMode() == MusicMode.MUSIC_DISABLED ?
                    MusicMode.MUSIC_ENABLED : MusicMode.MUSIC_DISABLED;
            localProperties.setMusicMode(musicMode);
            localProperties.saveToFile("settings");

            this.popup.remove(musicModeItem);
            createMusicModeButton(buttonName);
        });
    }

    private void createAutostartButton() {
        String toggleActionLabel = this.autostartService.isEnabled() ? AUTOSTART_DISABLED : AUTOSTART_ENABLED;

        MenuItem autostartItem = new MenuItem(toggleActionLabel);

        // Index 1 places autostart right after the version item, ahead of a migration item
        // inserted earlier.
        this.popup.insert(autostartItem, 1);

        autostartItem.addActionListener(event -> {
            try {
                // The item is rebuilt even when enabling or disabling fails, so its label follows
                // whatever isEnabled reports afterwards.
                if (this.autostartService.isEnabled()) {
                    this.autostartService.disable();
                } else {
                    this.autostartService.enable();
                }
            } catch (IOException e) {
                log.error("Cannot update autostart.", e);
                displayMessage(AUTOSTART, "Cannot update autostart.", MessageType.ERROR);
            }

            this.popup.remove(autostartItem);
            createAutostartButton();
        });
    }
}
