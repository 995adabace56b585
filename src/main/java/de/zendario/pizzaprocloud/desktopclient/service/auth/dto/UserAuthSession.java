/*
 * Holds the current access and refresh token pair and tells whether the access token has expired.
 */
package de.zendario.pizzaprocloud.desktopclient.service.auth.dto;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class UserAuthSession {
    private String accessToken;
    private String refreshToken;

    /**
     * A missing token or one that cannot be decoded counts as not expired; the result is true only
     * when the decoded exp lies before now, e.g. one minute ago.
     */
    public boolean tokenIsExpired() {
        if (accessToken == null) return false;
        else {
            try {
                DecodedJWT jwt = JWT.decode(accessToken);
                return jwt.getExpiresAt().before(new Date());
            } catch (JWTDecodeException exception) {
                return false;
            }
        }
    }
}
