/*
 * JSON body for the status endpoints; readyService is a boxed Boolean, so it is null when the
 * builder does not set it.
 */
package de.zendario.pizzaprocloud.desktopclient.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationStatusDto {

    @JsonProperty("readyService")
    private Boolean readyService;
}
