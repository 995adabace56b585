/*
 * Printer name plus a default flag. Lombok supplies the builder, the accessors, and equality over
 * both fields.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PrintDevice {

  private String name;
  private boolean isDefault;
}
