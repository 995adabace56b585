/*
 * Starts the desktop client either as a one-shot test print or as a Spring Boot application. main
 * scans the arguments for the escpos or pdf print flag; if one is present it prints the named HTML
 * file and returns without starting Spring. Otherwise, outside tests, it exits when another
 * instance is detected, then starts a non-headless Spring context and keeps it in the static
 * context field. Spring then calls run, which prints help and initializes the printer and SIP
 * services, and always marks the service ready and hides the splash. Static fields hold
 * per-process values read through static accessors.
 */
package de.zendario.pizzaprocloud.desktopclient;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zendario.pizzaprocloud.desktopclient.service.printer.EscposPrintJob;
import de.zendario.pizzaprocloud.desktopclient.service.printer.PdfBoxHtmlRenderer;
import de.zendario.pizzaprocloud.desktopclient.service.printer.PrinterActuatorService;
import de.zendario.pizzaprocloud.desktopclient.service.printer.RegularPrintJob;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintRequestStartTaskDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrintTaskRequestItem;
import de.zendario.pizzaprocloud.desktopclient.service.printer.dto.PrinterConfigItem;
import de.zendario.pizzaprocloud.desktopclient.service.sip.SipClientService;
import de.zendario.pizzaprocloud.desktopclient.splash.SplashWrapper;
import de.zendario.pizzaprocloud.desktopclient.standalone.HeartBeatService;
import de.zendario.pizzaprocloud.desktopclient.util.PrintMethod;
import de.zendario.pizzaprocloud.desktopclient.util.PrintUtil;
import de.zendario.pizzaprocloud.desktopclient.util.TestClassChecker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.print.PrintService;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
@Slf4j
public class DesktopClientApplication implements CommandLineRunner {

    /**
     * Generated once per JVM start and logged when the real application starts, so log lines from
     * one run can be matched.
     */
    @Getter
    private static UUID currentKey = UUID.randomUUID();

    @Autowired
    private SipClientService sipClient;

    @Autowired
    private SplashWrapper splashWrapper;

    @Autowired
    private PrinterActuatorService printerActuatorService;

    /**
     * These identity values are static, so there is one copy per process rather than per bean;
     * each stays null until its setter is called.
     */
    @Setter
    @Getter
    private static String deviceId;

    @Setter
    @Getter
    private static String login;

    @Setter
    @Getter
    private static String companyIndex;

    @Setter
    @Getter
    private static String desktopLogin;

    /**
     * Assigned only after builder.run returns in main, so it is null in test-print mode and while
     * startup is still running.
     */
    private static ConfigurableApplicationContext context;

    /**
     * Stays false until the finally block in run sets it, including when initialization fails.
     */
    @Getter
    private static boolean isServiceReady;

    /**
     * Read from the app.version property and shown only by printHelp.
     */
    @Value("${app.version}")
    private String serverVersion;

    public static ConfigurableApplicationContext getContext() {

        return context;
    }

    public static void main(final String[] args) throws IllegalStateException {

        List<String> params = Stream.of(args).collect(Collectors.toList());

        // contains checks every argument, so the flag counts wherever it appears; test-print mode
        // never starts Spring or the duplicate-instance check.
        if (params.contains(PrintMethod.escpos.getValue()) || params.contains(PrintMethod.pdf.getValue())) {
            printTestPage(params);
            return;
        }

        // In tests the duplicate-instance check is skipped; when detectProgram returns true the
        // process exits with status 0 before any context is built.
        if (!TestClassChecker.isRunningTest()) {

            log.info("start real application: {}", DesktopClientApplication.currentKey);

            if (HeartBeatService.detectProgram()) {

                System.out.println("App started yet. Exit.");
                System.exit(0);
            }
        }

        SpringApplicationBuilder builder = new SpringApplicationBuilder(DesktopClientApplication.class);

        if (!TestClassChecker.isRunningTest()) {

            // Spring Boot runs headless by default, which would block the AWT windows the splash
            // wrapper shows, so headless is turned off outside tests.
            builder.headless(false);
        }

        context = builder.run(args);
    }

    @Override
    public void run(final String... args) {

        // The finally block marks the service ready and hides the splash even if printer or SIP
        // init throws; the exception still reaches Spring and fails startup.
        try {

            if (!TestClassChecker.isRunningTest()) {

                this.printHelp();

                this.printerActuatorService.init();

                this.sipClient.init();
            }

        } finally {

            DesktopClientApplication.isServiceReady = true;

            this.splashWrapper.hideAll();
        }
    }

    private static void printTestPage(List<String> params) {

        boolean escpos = params.contains(PrintMethod.escpos.getValue());
        // If both flags are given, escpos wins because it is checked first.
        String flag = (escpos ? PrintMethod.escpos : PrintMethod.pdf).getValue();
        try {
            // The file path is the argument right after the flag: with args [flag, "page.html"],
            // indexOf gives 0 and index 1 is read; a trailing flag makes get throw, which the
            // catch below reports.
            String html = Files.readString(Path.of(params.get(params.indexOf(flag) + 1)));
            // A plain ObjectMapper is used because no Spring context exists here; the relative
            // path resolves against the working directory.
            PrinterConfigItem printer = new ObjectMapper().readValue(new File("local_printer.json"), PrinterConfigItem.class);
            // The HTML is wrapped as UTF-8 Base64 in the same task shape the print jobs take, with
            // a fixed event id.
            PrintRequestStartTaskDto printTask = PrintRequestStartTaskDto.builder()
                    .eventId("test-print")
                    .data(PrintTaskRequestItem.builder()
                            .printData(Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)))
                            .printer(printer)
                            .build())
                    .build();
            PrintService device = PrintUtil.getDeviceByName(printer.getName());
            // A name with no matching print service ends the test print here, and the catch below
            // reports it.
            if (device == null) {
                throw new IllegalStateException("printer not found: " + printer.getName());
            }
            if (escpos) {
                // The completion callback does nothing; the error callback only logs the status
                // and message.
                new EscposPrintJob().print(printTask, device, () -> { }, (status, message) -> log.error("Test print {}: {}", status, message));
            } else {
                new RegularPrintJob().printPdfStandardJob(device, new PdfBoxHtmlRenderer().htmlToPdf(printTask), printTask, () -> { });
            }
            System.out.println("Test page sent to " + printer.getName());
        } catch (Exception exception) {
            System.err.println("Test print failed: " + exception);
        }
    }

    private void printHelp() {

        System.out.println("Current version of the program: " + this.serverVersion);
        System.out.println("Options:");
        System.out.println("-help: this help");
        System.out.println("-escpos [filename]: print the test page. filename - file with the path (html format). the printer settings in the file: local_printer.json");
        System.out.println("-pdf [filename]: convert html and print. filename - file with the path (html format). the printer settings in the file: local_printer.json");
    }
}
