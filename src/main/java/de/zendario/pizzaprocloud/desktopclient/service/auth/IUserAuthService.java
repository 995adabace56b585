/*
 * Contract for logging a user in, logging in again from stored credentials, and obtaining an
 * access token. Each may throw InvalidUserCredentialsException when the credentials are rejected.
 */
package de.zendario.pizzaprocloud.desktopclient.service.auth;

import de.zendario.pizzaprocloud.desktopclient.exception.InvalidUserCredentialsException;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.AuthDto;

public interface IUserAuthService {

    AuthDto loginUser(String login, String password, String companyIndex) throws InvalidUserCredentialsException;

    AuthDto reLoginUser() throws InvalidUserCredentialsException;

    String getUserAccessToken() throws InvalidUserCredentialsException;
}
