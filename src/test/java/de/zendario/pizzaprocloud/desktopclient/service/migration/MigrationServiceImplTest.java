package de.zendario.pizzaprocloud.desktopclient.service.migration;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.zendario.pizzaprocloud.desktopclient.properties.FileReaderService;
import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.browser.RuntimeService;
import de.zendario.pizzaprocloud.desktopclient.splash.SplashMigration;
import de.zendario.pizzaprocloud.desktopclient.splash.SplashWrapper;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class MigrationServiceImplTest {

    @Test
    void theMigrationJarIsStartedWithTheSavedCredentialsAndTheSplashShows(@TempDir Path business) throws Exception {
        LocalProperties localProperties = new LocalProperties(new FileReaderService());
        localProperties.setLogin("demo");
        localProperties.setPassword("secret");
        localProperties.setCompanyIndex("7");
        SplashWrapper splashWrapper = mock(SplashWrapper.class);
        SplashMigration splash = mock(SplashMigration.class);
        when(splashWrapper.getSplashMigration()).thenReturn(splash);
        MigrationServiceImpl service = spy(new MigrationServiceImpl(localProperties, splashWrapper, mock(RuntimeService.class)));
        ReflectionTestUtils.setField(service, "folderName", business.toString());
        // The stub matches only this jar name and these saved credentials; a call with other
        // arguments would reach the real method and start a process.
        doNothing().when(service).startMigrationClient("migration-3.0.jar", "demo", "secret", "7");

        // The business folder is still empty, so no migration jar can be found and the call fails
        // before anything is started.
        assertThatThrownBy(service::startMigrationProcess).isInstanceOf(FileNotFoundException.class).hasMessage("Cannot find the file.");

        // A subfolder holding a file sits next to the jar, so the jar is not the only entry in the
        // business folder.
        Files.createFile(Files.createDirectories(business.resolve("old")).resolve("readme.txt"));
        Files.createFile(business.resolve("migration-3.0.jar"));
        service.startMigrationProcess();

        verify(service).startMigrationClient("migration-3.0.jar", "demo", "secret", "7");
        // The timeout lets the splash be shown up to 1000 ms after startMigrationProcess returns,
        // so it may be made visible on another thread.
        verify(splash, timeout(1000)).setVisible(true);
    }
}
