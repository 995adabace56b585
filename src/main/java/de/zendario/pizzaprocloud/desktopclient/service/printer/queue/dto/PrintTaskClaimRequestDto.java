/*
 * Request data naming a device, its app version and its active printers, assembled through
 * Lombok's builder.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PrintTaskClaimRequestDto {

  private String deviceId;
  private String appVersion;
  private List<ActivePrinterDto> activePrinters;
}
