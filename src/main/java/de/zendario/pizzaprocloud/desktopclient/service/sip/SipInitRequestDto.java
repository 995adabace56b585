package de.zendario.pizzaprocloud.desktopclient.service.sip;

import de.zendario.pizzaprocloud.desktopclient.service.sip.dto.SipConfigItem;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Carries SIP configuration items together with event and trace ids.
 */
@Data
@SuperBuilder
@NoArgsConstructor
public class SipInitRequestDto {
    private String eventId;
    private String traceId;

    private List<SipConfigItem> data;
}
