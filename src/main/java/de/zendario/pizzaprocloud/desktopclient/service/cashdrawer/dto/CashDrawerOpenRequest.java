/*
 * Request envelope whose data field carries the cash drawer setting; Lombok generates its
 * accessors, builder and no-arg constructor.
 */
package de.zendario.pizzaprocloud.desktopclient.service.cashdrawer.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
@NoArgsConstructor
public class CashDrawerOpenRequest {

    private String eventId;

    private String traceId;

    private CashDrawerSetting data;
}
