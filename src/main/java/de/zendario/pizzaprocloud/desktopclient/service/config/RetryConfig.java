/*
 * Turns on Spring Retry's annotation handling for the application context.
 */
package de.zendario.pizzaprocloud.desktopclient.service.config;

import org.springframework.retry.annotation.EnableRetry;
import org.springframework.stereotype.Component;

@Component
@EnableRetry
public class RetryConfig {
}
