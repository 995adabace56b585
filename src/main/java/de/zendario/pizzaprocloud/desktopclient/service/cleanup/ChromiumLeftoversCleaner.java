/*
 * Removes leftovers of a bundled Chromium from the install directory. cleanUp lists the
 * ungoogled-chromium entries under the business folder and, if any exist, stops Chromium processes
 * before deleting those entries and a fixed set of profile, script and text files. Deletion never
 * follows links: directories are emptied depth first by LeafDeletingVisitor. Each failure is
 * logged and skipped, so one stuck file does not stop the rest. Process stopping goes through
 * RuntimeService and is skipped on macOS.
 */
package de.zendario.pizzaprocloud.desktopclient.service.cleanup;

import de.zendario.pizzaprocloud.desktopclient.service.browser.RuntimeService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ChromiumLeftoversCleaner {

    private static final String UNGOOGLED_CHROMIUM_PREFIX = "ungoogled-chromium";

    /**
     * Pause after the kill commands before deleting, giving the stopped processes time to exit; it
     * is 10 000 ms with the Spring constructor.
     */
    private static final long CHROMIUM_SHUTDOWN_WAIT_MILLIS = 10_000;

    private final RuntimeService runtimeService;

    private final Path installDir;

    private final long chromiumShutdownWaitMillis;

    @Autowired
    public ChromiumLeftoversCleaner(RuntimeService runtimeService) {
        // Path.of("") made absolute is the process working directory, so production resolves
        // everything against where the client was started.
        this(runtimeService, Path.of("").toAbsolutePath(), CHROMIUM_SHUTDOWN_WAIT_MILLIS);
    }

    /**
     * Package-private constructor that takes any install directory and waits 0 ms after stopping
     * Chromium.
     */
    ChromiumLeftoversCleaner(RuntimeService runtimeService, Path installDir) {
        this(runtimeService, installDir, 0);
    }

    private ChromiumLeftoversCleaner(RuntimeService runtimeService, Path installDir, long chromiumShutdownWaitMillis) {
        this.runtimeService = runtimeService;
        this.installDir = installDir;
        this.chromiumShutdownWaitMillis = chromiumShutdownWaitMillis;
    }

    public void cleanUp() {
        Path business = installDir.resolve("business");
        List<Path> ungoogledChromiumEntries = listUngoogledChromiumEntries(business);
        // Processes are stopped only when an ungoogled-chromium entry exists, so a clean folder
        // never runs taskkill or PowerShell.
        if (!ungoogledChromiumEntries.isEmpty()) {
            stopRunningChromium(business);
        }
        // The deletes run even when listing or stopping failed, because each helper logs its
        // failure and returns.
        ungoogledChromiumEntries.forEach(this::deleteIfExists);
        deleteIfExists(business.resolve("chromium-profile"));
        deleteIfExists(business.resolve("copy-chrome-profile.bat"));
        deleteIfExists(installDir.resolve("dir.txt"));
        deleteIfExists(business.resolve("dir.txt"));
        deleteIfExists(installDir.resolve("credentials-backup.json"));
    }

    private List<Path> listUngoogledChromiumEntries(Path business) {
        // A missing business folder gives an empty list, not an exception.
        if (!Files.isDirectory(business)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(business)) {
            // Matching is by name prefix, so both a folder such as ungoogled-chromium-x and a file
            // such as ungoogled-chromium.zip are included.
            return entries
                    .filter(path -> path.getFileName().toString().startsWith(UNGOOGLED_CHROMIUM_PREFIX))
                    .collect(Collectors.toList());
        } catch (IOException | UncheckedIOException exception) {
            log.warn("cannot list {}: {}", business, exception.getMessage());
            return List.of();
        }
    }

    private void stopRunningChromium(Path business) {
        // On macOS nothing is killed and there is no wait, but the deletes in cleanUp still go
        // ahead.
        if (runtimeService.isMacOsSystem()) {
            return;
        }
        try {
            // Kills the portable launcher and its child tree by image name; the PowerShell command
            // then stops any chrome processes still running from the business folder.
            runtimeService.exec("taskkill /f /t /im GoogleChromePortable.exe");
            runtimeService.exec(scopedChromeKillCommand(business));
        } catch (IOException | IllegalArgumentException | SecurityException exception) {
            log.warn("cannot stop the running Chromium: {}", exception.getMessage());
        }
        // Outside macOS the wait runs even when a kill command threw.
        waitForChromiumToExit();
    }

    // Only chrome processes started from the ungoogled-chromium folders are stopped;
    // single quotes are doubled for the PowerShell string literal.
    private String[] scopedChromeKillCommand(Path business) {
        String pathFilter = (business.toAbsolutePath() + File.separator + UNGOOGLED_CHROMIUM_PREFIX + "*")
                .replace("'", "''");
        String script = "Get-Process chrome -ErrorAction SilentlyContinue"
                + " | Where-Object { $_.Path -like '" + pathFilter + "' }"
                + " | Stop-Process -Force";
        return new String[] { "powershell", "-NoProfile", "-NonInteractive", "-Command", script };
    }

    private void waitForChromiumToExit() {
        try {
            Thread.sleep(chromiumShutdownWaitMillis);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for callers; the cleanup then continues without the full
            // wait.
            Thread.currentThread().interrupt();
        }
    }

    private void deleteIfExists(Path path) {
        // NOFOLLOW_LINKS tests the link itself, so a dangling link still counts as existing, and a
        // link to a directory is deleted as a plain entry instead of being walked.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                deleteRecursively(path);
            } else {
                Files.delete(path);
                log.info("deleted chromium leftover {}", path);
            }
        } catch (IOException | UncheckedIOException exception) {
            log.warn("cannot delete chromium leftover {}: {}", path, exception.getMessage());
        }
    }

    private void deleteRecursively(Path root) {
        try {
            // walkFileTree does not follow links by default, so the visitor sees each link as an
            // entry of its own.
            Files.walkFileTree(root, new LeafDeletingVisitor());
        } catch (IOException | UncheckedIOException exception) {
            log.warn("cannot delete chromium leftover {}: {}", root, exception.getMessage());
        }
        // Success is judged by whether the root is gone, because the visitor swallows the failure
        // of each single delete.
        if (Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            log.warn("chromium leftover {} is only partly deleted, the next start retries", root);
        } else {
            log.info("deleted chromium leftover {}", root);
        }
    }

    /**
     * Failures are logged only at debug level; deleteRecursively reports the overall outcome.
     */
    private void deleteQuietly(Path path) {
        try {
            Files.delete(path);
        } catch (IOException | UncheckedIOException exception) {
            log.debug("cannot delete chromium leftover {}: {}", path, exception.getMessage());
        }
    }

    /**
     * Deletes files as they are visited and each directory after its contents, so a directory is
     * empty by the time it is removed.
     */
    private class LeafDeletingVisitor extends SimpleFileVisitor<Path> {

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            // links and junctions are removed themselves, their targets are never entered
            if (attrs.isSymbolicLink() || attrs.isOther()) {
                deleteQuietly(dir);
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            deleteQuietly(file);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            log.debug("cannot visit chromium leftover {}: {}", file, exc.getMessage());
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
            if (exc != null) {
                log.debug("cannot fully read chromium leftover {}: {}", dir, exc.getMessage());
            }
            // Deletion is tried even after a read error; a non-empty directory fails quietly and
            // stays, and deleteRecursively reports that.
            deleteQuietly(dir);
            return FileVisitResult.CONTINUE;
        }
    }
}
