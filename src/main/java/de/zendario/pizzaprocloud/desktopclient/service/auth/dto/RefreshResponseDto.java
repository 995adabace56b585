/*
 * Lombok data holder for a pair of tokens, an access token and a refresh token, with a builder and
 * constructors.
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
public class RefreshResponseDto {
    private String accessToken;
    private String refreshToken;
}
