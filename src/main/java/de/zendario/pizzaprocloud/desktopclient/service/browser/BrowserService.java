/*
 * Starts and stops the client's browser windows. The main shell is launched as a child process:
 * its command comes from the browser.shell.command property, or from a file search under
 * "<user.dir>/business" when that property is empty, and URL, mode and mute flags are appended.
 * The resulting Process is stored under a lock so that closeBrowser() can take it and clear it
 * exactly once. The client monitor window is launched fire-and-forget with a separate command per
 * OS, and closeBrowser(port) kills whatever listens on a port. All launching goes through
 * RuntimeService.
 */
package de.zendario.pizzaprocloud.desktopclient.service.browser;

import de.zendario.pizzaprocloud.desktopclient.exception.BrowserPathSearchException;
import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.properties.UrlProperties;
import de.zendario.pizzaprocloud.desktopclient.service.mode.DesktopMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class BrowserService {

  /**
   * Applies to each of the two waits when closing, so closing can block for up to about 20 seconds
   * in total.
   */
  private static final long CLOSE_TIMEOUT_SECONDS = 10L;
  /**
   * Number of path name elements between the business directory and the executable; on Windows
   * with 2, the file must sit at business/<one dir>/<browserName>.
   */
  private static final int WINDOWS_RUNTIME_DEPTH = 2;
  private static final int MAC_RUNTIME_DEPTH = 5;

  private final LocalProperties localProperties;
  private final UrlProperties urlProperties;
  private final RuntimeService runtimeService;

  @Value("${browser.name}")
  private String browserName;

  @Value("${app.version}")
  private String appVersion;

  /**
   * Spring splits a comma-separated value into the command's argv. The empty default is treated
   * like null by resolveShellCommand, which then falls back to the file search.
   */
  @Value("${browser.shell.command:}")
  private String[] shellCommand;

  /**
   * Guards reading and clearing shellProcess together, so the assignment in startBrowserShell and
   * the take-and-clear in closeBrowser cannot interleave.
   */
  private final Object shellProcessLock = new Object();
  private volatile Process shellProcess;

  public void startMainBrowser() {
    log.info(
        "starting the Electron browser shell appVersion={}, deviceId={}, companyIndex={}",
        appVersion,
        localProperties.getDeviceId(),
        localProperties.getCompanyIndex());
    startBrowserShell();
  }

  private void startBrowserShell() {
    try {
      // Copied into an ArrayList because List.of is immutable and arguments are appended below.
      List<String> command = new ArrayList<>(resolveShellCommand());
      String deviceId = localProperties.getDeviceId();
      DesktopMode mode = localProperties.getMode();
      // The same mode goes into the login URL and into the --mode flag.
      String appUrl = urlProperties.getAppLoginUrl(deviceId, mode);
      command.add("--url=" + appUrl);
      command.add("--mode=" + mode);
      command.add("--muted=" + localProperties.isMusicDisabled());
      log.info("Start browser shell url={}, command={}", appUrl, command);
      // Unlike exec(), this keeps the Process handle needed for closing and drains its output into
      // the log.
      Process startedProcess =
          runtimeService.execAndLogOutput(command.toArray(new String[0]), "[browser-shell]");
      // Publishes the handle for closeBrowser; a later start replaces the stored reference.
      synchronized (shellProcessLock) {
        this.shellProcess = startedProcess;
      }
    } catch (IOException | BrowserPathSearchException exception) {
      // Failures are only logged, so shellProcess keeps whatever value it had before.
      log.error("Cannot start browser shell error={}", exception.getMessage());
    }
  }

  /**
   * A configured command takes precedence; the filesystem search runs only when none is set.
   */
  private List<String> resolveShellCommand() throws BrowserPathSearchException {
    return (shellCommand == null || shellCommand.length == 0)
        ? List.of(getBrowserPath(browserName))
        : List.of(shellCommand);
  }

  public void startClientMonitorBrowser(String authUuid) {
    try {
      String deviceId = localProperties.getDeviceId();
      String appUrl = urlProperties.getClientMonitorUrl(deviceId, authUuid);
      log.info("Start client monitor browser url={}", appUrl);
      // On macOS "open -na" starts a new instance of the fixed app path. The window is positioned
      // 2000 pixels right of the origin, and the URL is passed as the app argument.
      if (runtimeService.isMacOsSystem()) {
        runtimeService.exec(
            new String[] {
              "/usr/bin/open",
              "-na",
              "/Applications/Google Chrome.app",
              "--args",
              "--new-window",
              "--disable-web-security",
              "--start-fullscreen",
              "--start-maximized",
              "--disable-backgrounding-occluded-windows",
              "--disable-background-timer-throttling",
              "--disable-print-preview",
              "--kiosk-printing",
              "--window-position=2000,0",
              "-app=" + appUrl
            });
      } else {
        // On Windows the browser is launched through "cmd /C start", with the URL quoted for cmd.
        runtimeService.exec(
            new String[] {
              "cmd",
              "/C",
              "start",
              "msedge",
              "--disable-backgrounding",
              "--disable-background-timer-throttling",
              "--disable-features=PrintPreview",
              "--kiosk",
              "--edge-kiosk-type=fullscreen",
              "--remote-debugging-port=50991",
              "--window-position=2000,0",
              "--disable-features=Translate",
              "\"" + appUrl + "\""
            });
      }
    } catch (IOException exception) {
      log.error("Cannot start client monitor browser error={}", exception.getMessage());
    }
  }

  public void closeBrowser() {
    Process processToClose;
    // A second call after the first sees null and returns early, so each process is destroyed at
    // most once.
    synchronized (shellProcessLock) {
      processToClose = shellProcess;
      shellProcess = null;
    }

    if (processToClose == null) {
      log.info("Close Browser. No running browser shell process.");
      return;
    }

    log.info("Close Browser.");
    // destroy() requests normal termination; the helper escalates if the process does not exit.
    processToClose.destroy();
    waitForShellProcessToExit(processToClose);
    log.info("Browser is closed.");
  }

  private void waitForShellProcessToExit(Process processToClose) {
    try {
      // Returns false if the process is still running after the timeout. It is then killed
      // forcibly and waited on once more. An interrupt restores the thread's flag instead of being
      // swallowed.
      if (!processToClose.waitFor(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        processToClose.destroyForcibly();
        processToClose.waitFor(CLOSE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      }
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
    }
  }

  // Kills the process listening on the given port (Windows: netstat + taskkill).
  public void closeBrowser(String port) {
    try {
      // Needs "cmd /c" because of the pipe. findstr ":80" also matches ":8080", so the loop
      // re-checks with endsWith.
      String command = "cmd /c netstat -ano | findstr :" + port;
      Process process = Runtime.getRuntime().exec(command);
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      String pid = null;
      while ((line = reader.readLine()) != null) {
        String[] parts = line.trim().split("\\s+");
        // the listener: local address on the port, no remote peer (the state's name is localised)
        if (parts.length > 2 && parts[1].endsWith(":" + port) && parts[2].endsWith(":0")) {
          pid = parts[parts.length - 1];
        }
      }
      reader.close();
      if (pid != null) {
        // /F forces termination; taskkill's output is echoed to standard output.
        String killCommand = "cmd /c taskkill /PID " + pid + " /F";
        Process killProcess = Runtime.getRuntime().exec(killCommand);
        BufferedReader killReader =
            new BufferedReader(new InputStreamReader(killProcess.getInputStream()));
        while ((line = killReader.readLine()) != null) {
          System.out.println(line);
        }
        killReader.close();
        System.out.println("Process with PID " + pid + " using port " + port + " has been terminated.");
      } else {
        System.out.println("No process found using port " + port);
      }
    } catch (IOException exception) {
      log.error(exception.getMessage(), exception);
    }
  }

  // Searches the browser executable at a fixed depth below "<user.dir>/business".
  private String getBrowserPath(String browserName) throws BrowserPathSearchException {
    int runtimeDepth = runtimeService.isMacOsSystem() ? MAC_RUNTIME_DEPTH : WINDOWS_RUNTIME_DEPTH;
    Path businessPath = Path.of(System.getProperty("user.dir"), "business");

    // Walks the whole tree and takes the first match in walk order.
    try (Stream<Path> paths = Files.walk(businessPath)) {
      return paths
          .filter(file -> isRuntimeExecutable(file, businessPath, runtimeDepth, browserName))
          .map(Path::toString)
          .findFirst()
          .orElseGet(
              () -> {
                // When nothing is found it returns a fallback path instead of throwing. Only an
                // I/O error while walking raises BrowserPathSearchException, which
                // startBrowserShell catches.
                log.error("Cannot find browser file " + businessPath);
                return "/browser/" + browserName;
              });
    } catch (IOException exception) {
      log.error("Cannot find browser file {} with error: ", businessPath, exception);
      throw new BrowserPathSearchException(
          "Cannot find browser file " + businessPath + " " + exception);
    }
  }

  private static boolean isRuntimeExecutable(
      Path file, Path businessPath, int runtimeDepth, String browserName) {
    // Example: if businessPath has 4 name elements, a Windows file needs 6, so a match is
    // business/x/<browserName> and must be a regular file.
    return file.getNameCount() == businessPath.getNameCount() + runtimeDepth
        && file.getFileName().toString().equals(browserName)
        && Files.isRegularFile(file);
  }
}
