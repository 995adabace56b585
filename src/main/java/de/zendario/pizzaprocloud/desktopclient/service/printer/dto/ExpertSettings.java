/*
 * Lombok data holder for advanced printer switches and a cash drawer command given as a string
 * array; unknown JSON fields are ignored when it is read.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExpertSettings {

    private boolean graphicsImageWrapper;
    private boolean debug;
    private boolean cashDrawerOpen;
    private String[] cashDrawerCommand;
}
