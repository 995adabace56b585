package de.zendario.pizzaprocloud.desktopclient.service.cleanup;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import de.zendario.pizzaprocloud.desktopclient.service.browser.RuntimeService;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CleanupTest {

    @Test
    void chromiumLeftoversAreDeletedWithoutFollowingLinks(@TempDir Path installDir, @TempDir Path outside) throws Exception {
        RuntimeService runtimeService = mock(RuntimeService.class);
        Path business = Files.createDirectories(installDir.resolve("business"));
        Path chromium = Files.createDirectories(business.resolve("ungoogled-chromium-120/User Data"));
        Path kept = Files.createFile(outside.resolve("kept.txt"));
        // A link out of the install directory. Deleting must not follow it, so kept.txt survives.
        Files.createSymbolicLink(chromium.resolve("linked"), outside);
        Files.createDirectories(business.resolve("chromium-profile/Default"));
        for (Path leftover : new Path[] {business.resolve("copy-chrome-profile.bat"), business.resolve("dir.txt"),
                installDir.resolve("dir.txt"), installDir.resolve("credentials-backup.json")}) {
            Files.createFile(leftover);
        }
        // Must be the only entry left in business afterwards.
        Files.createFile(business.resolve("migration-3.0.jar"));

        new ChromiumLeftoversCleaner(runtimeService, installDir).cleanUp();

        assertThat(installDir.resolve("dir.txt")).doesNotExist();
        assertThat(installDir.resolve("credentials-backup.json")).doesNotExist();
        try (var left = Files.list(business)) {
            assertThat(left).containsExactly(business.resolve("migration-3.0.jar"));
        }
        assertThat(kept).exists();
        // The exact command string is pinned.
        verify(runtimeService).exec("taskkill /f /t /im GoogleChromePortable.exe");
    }

    @Test
    void jarsInLibThatTheManifestDoesNotListAreDeleted(@TempDir Path installDir) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Class-Path lists the jars with a lib/ prefix, while deletion looks at file names in lib.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "lib/used-1.0.jar lib/other-2.0.jar");
        Path jar = installDir.resolve("desktopclient.jar");
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream ignored = new JarOutputStream(out, manifest)) {
            // the manifest is all the jar holds
        }
        Path lib = Files.createDirectories(installDir.resolve("lib"));
        // used-0.9.jar is not listed and is deleted. notes.txt is not a jar and stays.
        for (String name : new String[] {"used-1.0.jar", "other-2.0.jar", "used-0.9.jar", "notes.txt"}) {
            Files.createFile(lib.resolve(name));
        }

        new UnusedLibrariesCleaner(Optional.of(jar)).cleanUp();

        try (var left = Files.list(lib)) {
            assertThat(left.map(path -> path.getFileName().toString())).containsExactlyInAnyOrder("used-1.0.jar", "other-2.0.jar", "notes.txt");
        }
    }
}
