/*
 * Launches an external migration program, except on macOS. It searches the business folder tree
 * for a regular file whose name starts with migration and runs it as a separate Java process,
 * passing the stored login, password and company index. It then shows the migration splash for
 * five seconds. A missing jar or a failed start comes back as FileNotFoundException.
 */
package de.zendario.pizzaprocloud.desktopclient.service.migration;

import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.browser.RuntimeService;
import de.zendario.pizzaprocloud.desktopclient.splash.SplashWrapper;
import de.zendario.pizzaprocloud.desktopclient.util.ThreadUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class MigrationServiceImpl implements MigrationService {

    private final LocalProperties localProperties;
    private final SplashWrapper splashWrapper;
    private final RuntimeService runtimeService;
    /**
     * This path is relative to the working directory. It serves both as the search root and as the
     * prefix of the launched jar path.
     */
    private String folderName = "business";

    public static boolean isMigrationSupported(RuntimeService runtimeService) {
        return !runtimeService.isMacOsSystem();
    }

    @Override
    public void startMigrationProcess() throws FileNotFoundException {
        if (!isMigrationSupported(runtimeService)) {
            log.info("миграция недоступна на macOS, запуск пропущен");
            return;
        }

        String migrationFileName = findMigrationJarFile();
        if (migrationFileName == null) {
            throw new FileNotFoundException("Cannot find the file.");
        }

        startMigrationClient(migrationFileName, localProperties.getLogin(), localProperties.getPassword(), localProperties.getCompanyIndex());

        // The splash runs on a new thread, so this method returns at once instead of waiting five
        // seconds.
        new Thread(() -> {
            splashWrapper.getSplashMigration().setVisible(true);
            ThreadUtil.sleep(5000L);
            splashWrapper.getSplashMigration().setVisible(false);
        }).start();
    }

    public void startMigrationClient(String fileName, String login, String password, String companyIndex) throws FileNotFoundException {
        String fileSeparator = System.getProperty("file.separator");
        // The JVM comes from a jre folder under the working directory, for example
        // jre\bin\java.exe when the separator is a backslash.
        String javaString = "jre" + fileSeparator + "bin" + fileSeparator + "java.exe";
        // The jar path joins the folder and the bare file name, for example
        // business\migration.jar. The credentials follow as plain program arguments.
        ProcessBuilder builder = new ProcessBuilder(javaString, "-jar", folderName + fileSeparator + fileName, login, password, companyIndex);

        try {
            // inheritIO lets the child write to this process's console, and start does not wait
            // for the child to finish.
            builder.inheritIO().start();
        } catch (IOException exIO) {
            log.error("Cannot start migration client: ", exIO);
            // the caller shows the migration splash only for a started migration
            throw (FileNotFoundException) new FileNotFoundException("Cannot start the migration.").initCause(exIO);
        }
    }

    private String findMigrationJarFile() {
        try (Stream<Path> paths = Files.walk(new File(folderName).toPath())) {
            var searchedFile = paths
                    .parallel()
                    .filter(file -> {
                        if (Files.isRegularFile(file)) {
                            log.info("start work with file: {}", file.getFileName());
                            return file.getFileName().toString().startsWith("migration");
                        }
                        return false;
                    })
                    .findAny()
                    .orElse(null);

            return searchedFile == null ? null : searchedFile.getFileName().toString();
        } catch (IOException exIO) {
            // A missing or unreadable folder yields null, which the caller turns into
            // FileNotFoundException.
            log.error("wrong folder: ", exIO);
            return null;
        }
    }
}
