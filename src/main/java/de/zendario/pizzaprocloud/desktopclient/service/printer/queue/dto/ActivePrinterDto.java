/*
 * Lombok-built printer description, serialized by Jackson as one entry of a print task claim
 * request's active printer list.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ActivePrinterDto {

  private String name;

  /**
   * The JSON key is default, which is a reserved Java word and so cannot be the field name.
   */
  @JsonProperty("default")
  private boolean defaultPrinter;

  private String printerModel;
  private Integer paperWidth;
  private String commandType;
  private String refId;
}
