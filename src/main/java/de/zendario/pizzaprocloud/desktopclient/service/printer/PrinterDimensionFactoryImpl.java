/*
 * Loads printer settings from a JSON file on each lookup and returns the entry whose name matches
 * the requested printer, or null.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.properties.FileReaderService;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrinterSettingsDTO;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PrinterDimensionFactoryImpl implements PrinterDimensionFactory {
    private FileReaderService fileReader;
    private String fileName = "printerSettings.json"; //default file

    public PrinterDimensionFactoryImpl(FileReaderService fileReader) {
        this.fileReader = fileReader;
    }

    /**
     * Maps the file text to a list of settings; null text and any read or parse exception are
     * logged and turn into null, so callers see no difference between a missing file and bad JSON.
     * Synchronized, so concurrent lookups read the file one at a time.
     */
    public synchronized List<PrinterSettingsDTO> readJsonFile(String settingsFile) {
        try {
            String jsonTxt = fileReader.readFile(settingsFile);
            if (jsonTxt != null) {
                ObjectMapper mapper = new ObjectMapper();
                return mapper.readValue(jsonTxt, new TypeReference<List<PrinterSettingsDTO>>() {
                });
            } else {
                log.warn("File {} is empty.", settingsFile);
                return null;
            }
        } catch (Exception exception) {
            log.error("Error in readJsonFile {} reader: ", settingsFile, exception);
            return null;
        }
    }

    @Override
    public PrinterSettingsDTO getPrinterSettings(String printerName) {
        // The file is read anew for every lookup; no result is kept in this class.
        List<PrinterSettingsDTO> printers = readJsonFile(fileName);
        if (printers == null)
            return null;
        // The same filter runs a second time here only to log whether a match exists.
        log.debug("for {}?{} found printer settings: {}", printerName, printers,
                printers.stream().filter(item -> printerName.equals(item.getName())).findAny().orElse(null) != null);
        // printerName must not be null, since equals is called on it; with duplicate names any one
        // match may come back.
        return printers.stream().filter(item -> printerName.equals(item.getName())).findAny().orElse(null);
    }
}
