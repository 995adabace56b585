/*
 * Wraps claimed print tasks for Jackson; unknown JSON properties are ignored instead of failing
 * deserialization.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClaimedPrintTasksDto {

  /**
   * Stays null when the JSON omits tasks or the builder never sets it.
   */
  private List<PrintTaskClaimDto> tasks;
}
