/*
 * Lombok data holder for four page margins as floats; the no-args constructor leaves each margin
 * at zero.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentMargin {
    private float top;
    private float bottom;
    private float left;
    private float right;
}
