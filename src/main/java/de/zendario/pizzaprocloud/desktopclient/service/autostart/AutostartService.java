package de.zendario.pizzaprocloud.desktopclient.service.autostart;

import de.zendario.pizzaprocloud.desktopclient.service.browser.RuntimeService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Автозапуск десктоп-клиента через LaunchAgent, указывающий на текущий бандл
 * ({@code /usr/bin/open -a <bundle>} при {@code RunAtLoad}). Идемпотентно. Работает только на
 * macOS, в dev/live своя метка.
 */
@Slf4j
public class AutostartService {

  // Метки LaunchAgent для dev и live.
  static final String DEV_BUNDLE_ID = "de.liefersoft.desktopclient.dev";
  static final String LIVE_BUNDLE_ID = "de.liefersoft.desktopclient";

  private final Path launchAgentsDir;
  private final String bundlePath;
  private final boolean mac;
  private final String bundleId;

  public AutostartService(Path launchAgentsDir, String bundlePath, boolean mac, String bundleId) {
    this.launchAgentsDir = launchAgentsDir;
    this.bundlePath = bundlePath;
    this.mac = mac;
    this.bundleId = bundleId;
  }

  /**
   * Фабрика для Spring-конфигурации: bundle id по окружению, путь бандла — из {@code java.home}
   * (только на macOS). Сразу выставляет автозапуск под текущий бандл.
   */
  public static AutostartService forEnvironment(RuntimeService runtimeService, String environment) {
    boolean mac = runtimeService.isMacOsSystem();
    // Any value other than exactly "dev", including null, gets the live label. Dev and live
    // therefore keep separate plist files.
    String bundleId = "dev".equals(environment) ? DEV_BUNDLE_ID : LIVE_BUNDLE_ID;
    // A null bundle path makes isSupported false, and every later enableIfNeeded call then does
    // nothing.
    String bundlePath = mac ? resolveBundlePathFromJavaHome().orElse(null) : null;
    AutostartService service =
        new AutostartService(
            Path.of(System.getProperty("user.home"), "Library", "LaunchAgents"),
            bundlePath,
            mac,
            bundleId);
    // A write failure is logged and swallowed, so the bean is still created.
    try {
      service.enableIfNeeded();
    } catch (IOException exIO) {
      log.error("Не удалось включить автозапуск: {}", exIO.getMessage());
    }
    return service;
  }

  /**
   * Путь бандла в запущенном .app: три уровня выше {@code java.home}. Если там не {@code .app}
   * (неожиданная структура java.home), вернём empty и автозапуск будет отключён.
   */
  private static Optional<String> resolveBundlePathFromJavaHome() {
    String javaHome = System.getProperty("java.home");
    // This expects java.home to be <bundle>.app/Contents/Resources/<runtime>. For example,
    // /Applications/X.app/Contents/Resources/jre gives /Applications/X.app.
    Path resources = Path.of(javaHome).getParent(); // Resources
    Path contents = resources == null ? null : resources.getParent(); // Contents
    Path bundle = contents == null ? null : contents.getParent(); // /...app
    if (bundle == null || !bundle.toString().endsWith(".app")) {
      log.error(
          "Неожиданная структура java.home={} — не удалось определить путь бандла, автозапуск"
              + " отключён",
          javaHome);
      return Optional.empty();
    }
    return Optional.of(bundle.toString());
  }

  /**
   * Nothing is written off macOS, or when the bundle path could not be resolved.
   */
  public boolean isSupported() {
    return mac && bundlePath != null;
  }

  /**
   * The file is named after the label, so dev and live installs never overwrite each other's
   * plist.
   */
  public Path plistPath() {
    return launchAgentsDir.resolve(bundleId + ".plist");
  }

  public boolean isEnabled() {
    return Files.exists(plistPath());
  }

  /**
   * Автозапуск включён и plist указывает на текущий бандл (путь в {@code <string>...</string>}).
   */
  boolean pointsAtCurrentBundle() throws IOException {
    // This is a substring check with no XML parsing, and it matches only the exact path that
    // plistContent writes. Once the bundle moves, the check fails and the plist is rewritten.
    return isEnabled() && Files.readString(plistPath()).contains("<string>" + bundlePath + "</string>");
  }

  /**
   * Бандл запущен с временного пути: смонтированный .dmg-том ({@code /Volumes/}) или
   * Gatekeeper-translocation ({@code /AppTranslocation/}). Такой путь исчезает после
   * размонтирования/перезапуска, поэтому в автозапуске его не фиксируем.
   */
  private boolean pointsAtTemporaryLocation() {
    // The null check is needed because the constructor accepts a null bundle path.
    return bundlePath != null
        && (bundlePath.contains("/Volumes/") || bundlePath.contains("/AppTranslocation/"));
  }

  /**
   * Включает автозапуск, если он поддерживается и plist ещё не указывает на текущий бандл.
   * Временный путь бандла не регистрируется.
   */
  public void enableIfNeeded() throws IOException {
    if (!isSupported()) return;
    // This runs before the comparison, so a plist that points at a permanent install is never
    // replaced by a temporary path.
    if (pointsAtTemporaryLocation()) {
      log.warn(
          "Бандл запущен с временного пути {} (смонтированный .dmg-том либо Gatekeeper-translocation)"
              + " — автозапуск не включаем, т.к. этот путь исчезнет после размонтирования/перезапуска."
              + " Установите приложение в постоянное место (например, /Applications) и перезапустите"
              + " его оттуда, чтобы включить автозапуск",
          bundlePath);
      return;
    }
    if (!pointsAtCurrentBundle()) {
      enable();
    }
  }

  /**
   * Unlike enableIfNeeded, this does no support or path check and overwrites any existing plist.
   */
  public void enable() throws IOException {
    Files.createDirectories(launchAgentsDir);
    Files.writeString(plistPath(), plistContent());
    log.info("автозапуск включён: {}", plistPath());
  }

  /**
   * A missing plist is not an error, so repeated calls are harmless.
   */
  public void disable() throws IOException {
    Files.deleteIfExists(plistPath());
    log.info("автозапуск выключен");
  }

  /**
   * {@code RunAtLoad} запускает приложение при входе пользователя через
   * {@code /usr/bin/open -a <bundle>}.
   */
  private String plistContent() {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
        + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
        + "<plist version=\"1.0\">\n"
        + "<dict>\n"
        + "  <key>Label</key>\n"
        + "  <string>"
        + bundleId
        + "</string>\n"
        + "  <key>ProgramArguments</key>\n"
        + "  <array>\n"
        + "    <string>/usr/bin/open</string>\n"
        + "    <string>-a</string>\n"
        + "    <string>"
        + bundlePath
        + "</string>\n"
        + "  </array>\n"
        + "  <key>RunAtLoad</key>\n"
        + "  <true/>\n"
        + "</dict>\n"
        + "</plist>\n";
  }
}
