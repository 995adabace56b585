/*
 * Wraps OS detection and process launching for the browser services. The exec variants start a
 * process and discard its handle. execAndLogOutput returns the handle and pipes the child's
 * combined output into the log from a background thread.
 */
package de.zendario.pizzaprocloud.desktopclient.service.browser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class RuntimeService {

  public boolean isMacOsSystem() {
    return SystemUtils.IS_OS_MAC;
  }

  public void exec(String[] cmdarray) throws IOException {
    Runtime.getRuntime().exec(cmdarray);
  }

  public void exec(String cmd) throws IOException {
    Runtime.getRuntime().exec(cmd);
  }

  public Process execAndLogOutput(String[] cmdarray, String logPrefix) throws IOException {
    // Merging stderr into stdout lets one reader drain everything, so the child cannot block on a
    // full error pipe.
    Process process = new ProcessBuilder(cmdarray).redirectErrorStream(true).start();
    Thread reader = new Thread(() -> readOutput(process, logPrefix));
    // Daemon, so the reader thread does not keep the JVM alive on shutdown.
    reader.setDaemon(true);
    reader.setName("browser-shell-output");
    reader.start();
    return process;
  }

  private void readOutput(Process process, String logPrefix) {
    try (BufferedReader output =
        new BufferedReader(new InputStreamReader(process.getInputStream()))) {
      String line;
      // Ends at end of stream, once the process exits and closes its output.
      while ((line = output.readLine()) != null) {
        log.info("{} {}", logPrefix, line);
      }
    } catch (IOException exception) {
      log.error("Cannot read {} output error={}", logPrefix, exception.getMessage());
    }
  }
}
