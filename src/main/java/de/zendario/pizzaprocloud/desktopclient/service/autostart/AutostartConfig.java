package de.zendario.pizzaprocloud.desktopclient.service.autostart;

import de.zendario.pizzaprocloud.desktopclient.service.browser.RuntimeService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Регистрирует {@link AutostartService} как Spring-бин и сразу приводит состояние автозапуска в
 * соответствие с {@code environment}: на macOS при необходимости включает его, на прочих системах
 * ничего не делает.
 */
@Configuration
public class AutostartConfig {

  @Bean
  public AutostartService autostartService(
      RuntimeService runtimeService, @Value("${environment}") String environment) {
    // Building this bean already writes the plist on macOS, so startup touches the user's
    // LaunchAgents directory. An IO failure is only logged and never stops startup.
    return AutostartService.forEnvironment(runtimeService, environment);
  }
}
