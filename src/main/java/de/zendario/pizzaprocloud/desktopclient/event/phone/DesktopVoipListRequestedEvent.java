/*
 * Empty Lombok-annotated event class that carries no data.
 */
package de.zendario.pizzaprocloud.desktopclient.event.phone;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DesktopVoipListRequestedEvent {
}
