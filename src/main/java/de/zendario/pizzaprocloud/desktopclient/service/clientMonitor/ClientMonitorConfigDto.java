/*
 * Holds the client monitor settings read from the server's JSON reply. Lombok adds the accessors,
 * a builder and both constructors.
 */
package de.zendario.pizzaprocloud.desktopclient.service.clientMonitor;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ClientMonitorConfigDto {

    boolean enabled;
}
