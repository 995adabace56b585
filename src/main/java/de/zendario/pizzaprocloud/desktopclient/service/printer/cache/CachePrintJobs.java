/*
 * Keeps pending print tasks in print_jobs_cache.json in the working folder, keyed by event id.
 * Every method is synchronized. Each add or remove reads the whole file, changes the map and
 * writes it all back, so the file holds all the state. A LinkedHashMap keeps the tasks in the
 * order in which they were first added.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.cache;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintRequestStartTaskDto;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Job cache: print jobs accepted but not yet finished, kept in a file so they are replayed after a crash.
 */
@Service
public class CachePrintJobs {

    private static final File CACHE_FILE = new File("print_jobs_cache.json");

    private final ObjectMapper objectMapper = new ObjectMapper();

    public synchronized void addMessage(PrintRequestStartTaskDto printTask) throws IOException {
        Map<String, PrintRequestStartTaskDto> tasks = getCachedTasks();
        // A task whose event id is already cached replaces the old entry but keeps its place in
        // the order.
        tasks.put(printTask.getEventId(), printTask);
        objectMapper.writeValue(CACHE_FILE, tasks);
    }

    public synchronized void removeMessage(PrintRequestStartTaskDto printTask) throws IOException {
        Map<String, PrintRequestStartTaskDto> tasks = getCachedTasks();
        // The file is rewritten only when an entry was actually removed.
        if (tasks.remove(printTask.getEventId()) != null) {
            objectMapper.writeValue(CACHE_FILE, tasks);
        }
    }

    public synchronized Map<String, PrintRequestStartTaskDto> getCachedTasks() throws IOException {
        return CACHE_FILE.exists()
                ? objectMapper.readValue(CACHE_FILE, new TypeReference<LinkedHashMap<String, PrintRequestStartTaskDto>>() {})
                : new LinkedHashMap<>();
    }
}
