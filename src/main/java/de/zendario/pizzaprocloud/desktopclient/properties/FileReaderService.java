/*
 * Spring service that reads a whole file as UTF-8 text, or returns null when the path is not a
 * regular file.
 */
package de.zendario.pizzaprocloud.desktopclient.properties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.stereotype.Service;

@Service
public class FileReaderService {

    public String readFile(String fileName) throws IOException {
        Path path = Path.of(fileName);
        return Files.isRegularFile(path) ? Files.readString(path) : null;
    }
}
