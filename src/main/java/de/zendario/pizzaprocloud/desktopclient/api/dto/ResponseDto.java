/*
 * Wraps a single string result, with Lombok builder, accessors, equality and both constructors.
 */
package de.zendario.pizzaprocloud.desktopclient.api.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResponseDto {

    private String result;
}
