/*
 * Five states a print task can report, from IDLE through to DONE or FAIL.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.dto;

public enum PrintTaskStatus {
    IDLE, WAIT, INPROCESS, DONE, FAIL
}
