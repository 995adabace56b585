/*
 * Lombok data holder naming one printer; when it is read from JSON, any fields other than name are
 * ignored.
 */
package de.zendario.pizzaprocloud.desktopclient.service.cashdrawer.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
public class Printer {

    private String name;

}
