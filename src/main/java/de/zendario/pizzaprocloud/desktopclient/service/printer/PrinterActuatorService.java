/*
 * Spring service whose init() starts the print queue polling service; nothing is polled until
 * init() is called.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.PrintQueuePollService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PrinterActuatorService {
    private final PrintQueuePollService printQueuePollService;

    public void init() {
        printQueuePollService.start();
    }

}
