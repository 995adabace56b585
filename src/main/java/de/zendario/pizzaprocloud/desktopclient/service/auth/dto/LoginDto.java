/*
 * Lombok data holder grouping an email, a password and a company index for a login request.
 */
package de.zendario.pizzaprocloud.desktopclient.service.auth.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoginDto {
    private String email;
    private String password;
    private String companyIndex;
}
