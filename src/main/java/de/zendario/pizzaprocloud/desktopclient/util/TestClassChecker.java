/*
 * Returns true when any frame on the current thread's stack belongs to a class whose name starts
 * with org.junit.
 */
package de.zendario.pizzaprocloud.desktopclient.util;

import java.util.stream.Stream;

public class TestClassChecker {

    public static boolean isRunningTest() {
        return Stream.of(Thread.currentThread().getStackTrace())
                .anyMatch(element -> element.getClassName().startsWith("org.junit."));
    }
}
