/*
 * Deletes jars from the lib folder beside the running service jar when the jar's manifest
 * Class-Path does not name them. The Spring constructor finds the service jar through the code
 * source of DesktopClientApplication, and when the code does not run from a .jar file cleanup does
 * nothing. Listed names come from the Class-Path entries that start with lib/. An empty set stops
 * the cleanup, so a missing or unreadable manifest never causes a delete.
 */
package de.zendario.pizzaprocloud.desktopclient.service.cleanup;

import de.zendario.pizzaprocloud.desktopclient.DesktopClientApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UnusedLibrariesCleaner {

    private static final String LIB_FOLDER = "lib";

    private static final String LIB_PREFIX = LIB_FOLDER + "/";

    /**
     * Empty when the code source is not a regular .jar file, for example a classes directory.
     */
    private final Optional<Path> serviceJar;

    @Autowired
    public UnusedLibrariesCleaner() {
        this(runningServiceJar());
    }

    /**
     * Package-private constructor that takes the jar path directly instead of finding it.
     */
    UnusedLibrariesCleaner(Optional<Path> serviceJar) {
        this.serviceJar = serviceJar;
    }

    // Deletes jars in the lib folder next to the service jar that its manifest class path does not list.
    public void cleanUp() {
        if (serviceJar.isEmpty()) {
            log.debug("the service does not run from a jar, library cleanup skipped");
            return;
        }
        Path jar = serviceJar.get();
        Set<String> listedLibraries = listedLibrariesOf(jar);
        // The lib folder sits beside the jar, so /opt/app/service.jar gives /opt/app/lib.
        Path lib = jar.toAbsolutePath().getParent().resolve(LIB_FOLDER);
        // An empty listing means there is no usable manifest data, so nothing is deleted rather
        // than every jar.
        if (listedLibraries.isEmpty() || !Files.isDirectory(lib, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        unlistedJarsIn(lib, listedLibraries).forEach(this::delete);
    }

    private static Optional<Path> runningServiceJar() {
        try {
            return serviceJarAt(DesktopClientApplication.class.getProtectionDomain().getCodeSource().getLocation());
        } catch (SecurityException exception) {
            log.warn("cannot find the running service jar: {}", exception.getMessage());
            return Optional.empty();
        }
    }

    static Optional<Path> serviceJarAt(URL location) {
        try {
            // Going through the URI decodes escapes such as %20, and a URI with no installed file
            // system provider throws and yields an empty result.
            Path path = Path.of(location.toURI());
            return Files.isRegularFile(path) && path.getFileName().toString().endsWith(".jar")
                    ? Optional.of(path)
                    : Optional.empty();
        } catch (URISyntaxException | IllegalArgumentException | FileSystemNotFoundException
                 | SecurityException exception) {
            log.warn("cannot find the running service jar at {}: {}", location, exception.getMessage());
            return Optional.empty();
        }
    }

    private Set<String> listedLibrariesOf(Path jar) {
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            Manifest manifest = jarFile.getManifest();
            String classPath = manifest == null
                    ? null
                    : manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
            if (classPath == null || classPath.isBlank()) {
                return Set.of();
            }
            // Example: the Class-Path "lib/a.jar  lib/b.jar other.jar" gives {a.jar, b.jar};
            // entries outside lib/ are dropped, and names are later compared exactly, case
            // included.
            return Arrays.stream(classPath.trim().split("\\s+"))
                    .filter(entry -> entry.startsWith(LIB_PREFIX))
                    .map(entry -> entry.substring(LIB_PREFIX.length()))
                    .collect(Collectors.toSet());
        } catch (IOException exception) {
            log.warn("cannot read the manifest of {}: {}", jar, exception.getMessage());
            return Set.of();
        }
    }

    private List<Path> unlistedJarsIn(Path lib, Set<String> listedLibraries) {
        try (Stream<Path> entries = Files.list(lib)) {
            return entries
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> path.getFileName().toString().endsWith(".jar"))
                    .filter(path -> !listedLibraries.contains(path.getFileName().toString()))
                    .collect(Collectors.toList());
        } catch (IOException | UncheckedIOException exception) {
            log.warn("cannot list {}: {}", lib, exception.getMessage());
            return List.of();
        }
    }

    private void delete(Path library) {
        try {
            Files.delete(library);
            log.info("deleted unused library {}", library);
        } catch (IOException exception) {
            log.warn("cannot delete unused library {}, the next start retries: {}", library, exception.getMessage());
        }
    }
}
