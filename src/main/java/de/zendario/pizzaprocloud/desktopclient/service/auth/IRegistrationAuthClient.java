/*
 * Contract for the registration service: decoding credential payloads, logging in with login,
 * password and company index, exchanging a refresh token, and fetching the current authentication.
 */
package de.zendario.pizzaprocloud.desktopclient.service.auth;

import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.AuthCredentialsDto;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.AuthDto;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.AuthenticationDto;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.RefreshResponseDto;

public interface IRegistrationAuthClient {

    AuthCredentialsDto decodeAuthData(String authData);

    AuthDto loginUser(String login, String password, String companyIndex);

    RefreshResponseDto refreshToken(String refreshToken);

    AuthenticationDto getUserAuthenticationWithRefresh();
}
