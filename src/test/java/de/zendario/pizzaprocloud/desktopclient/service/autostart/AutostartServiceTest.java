package de.zendario.pizzaprocloud.desktopclient.service.autostart;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutostartServiceTest {

    @Test
    void theLaunchAgentPointsAtTheCurrentBundleAndSkipsTemporaryPaths(@TempDir Path launchAgents) throws Exception {
        // The arguments are the launch agents directory, the bundle path, whether autostart is
        // supported, and the bundle id.
        AutostartService installed = new AutostartService(launchAgents, "/Applications/Desktop Client.app", true, AutostartService.LIVE_BUNDLE_ID);
        installed.enableIfNeeded();
        assertThat(Files.readString(installed.plistPath())).contains("<string>/Applications/Desktop Client.app</string>")
                .contains("<string>de.liefersoft.desktopclient</string>");

        AutostartService moved = new AutostartService(launchAgents, "/Users/demo/Apps/Desktop Client.app", true, AutostartService.LIVE_BUNDLE_ID);
        moved.enableIfNeeded();
        assertThat(Files.readString(moved.plistPath())).contains("<string>/Users/demo/Apps/Desktop Client.app</string>");

        // Paths under /Volumes and AppTranslocation are temporary. The plist keeps the last real
        // path.
        new AutostartService(launchAgents, "/Volumes/Desktop Client/Desktop Client.app", true, AutostartService.LIVE_BUNDLE_ID).enableIfNeeded();
        new AutostartService(launchAgents, "/private/var/folders/x/AppTranslocation/y/Desktop Client.app", true, AutostartService.LIVE_BUNDLE_ID).enableIfNeeded();
        assertThat(Files.readString(moved.plistPath())).contains("<string>/Users/demo/Apps/Desktop Client.app</string>");

        moved.disable();
        assertThat(moved.isEnabled()).isFalse();
        // With the support flag false, isSupported is false whatever the path.
        assertThat(new AutostartService(launchAgents, "/Applications/Desktop Client.app", false, AutostartService.LIVE_BUNDLE_ID).isSupported()).isFalse();
    }
}
