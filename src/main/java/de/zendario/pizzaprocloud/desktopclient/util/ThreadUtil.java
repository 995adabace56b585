/*
 * Sleeps the current thread, rethrowing InterruptedException unchecked so callers need no try
 * block.
 */
package de.zendario.pizzaprocloud.desktopclient.util;

import lombok.SneakyThrows;

public class ThreadUtil {
    @SneakyThrows
    public static void sleep(long millis) {
        Thread.sleep(millis);
    }
}
