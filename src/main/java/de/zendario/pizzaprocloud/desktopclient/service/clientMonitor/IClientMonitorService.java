/*
 * Starting and stopping the client monitor, as callers reach it through this interface.
 */
package de.zendario.pizzaprocloud.desktopclient.service.clientMonitor;

public interface IClientMonitorService {

    void startClientMonitor();

    void stopClientMonitor();
}
