/*
 * Claimed print task as Jackson reads it, ignoring unknown properties.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class PrintTaskClaimDto {

  private String printTaskId;
  private String printerRefId;
  private String printContext;
  private String orderNumber;
  private String reportNumber;
  private String payload;
  private String mediaType;
  /**
   * Primitive, so a missing attempt value reads as 0.
   */
  private int attempt;
  /**
   * Arbitrary printer JSON object, bound as nested maps and lists.
   */
  private Map<String, Object> printer;
}
