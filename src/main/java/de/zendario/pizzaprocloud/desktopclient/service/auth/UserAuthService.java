/*
 * Manages the user's login and the tokens kept in the shared session. loginUser stores the given
 * credentials in local properties and saves them to the settings file. It also copies identifiers
 * to static fields on the application class, then calls the registration client. reLoginUser
 * repeats that login with the stored credentials. Both clear the session's tokens first, store the
 * new pair only on success, and turn an HTTP 404 into InvalidUserCredentialsException.
 * getUserAccessToken does a fresh login when no refresh token is held, and otherwise uses the
 * refresh-based authentication.
 */
package de.zendario.pizzaprocloud.desktopclient.service.auth;

import de.zendario.pizzaprocloud.desktopclient.DesktopClientApplication;
import de.zendario.pizzaprocloud.desktopclient.exception.InvalidUserCredentialsException;
import de.zendario.pizzaprocloud.desktopclient.properties.LocalProperties;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.AuthDto;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.AuthenticationDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientResponseException;

@Service
@RequiredArgsConstructor
@Slf4j
public class UserAuthService implements IUserAuthService {

    private final LocalProperties localProperties;
    private final IRegistrationAuthClient registrationAuthClient;
    private final IUserAuthSessionService userAuthSessionService;

    @Override
    public AuthDto loginUser(String login, String password, String companyIndex) throws InvalidUserCredentialsException {
        log.info("Try to login user {}", login);
        localProperties.setLogin(login);
        localProperties.setPassword(password);
        localProperties.setCompanyIndex(companyIndex);
        // The credentials are saved before the remote call, so they persist even when the login
        // fails. reLoginUser reuses them later.
        localProperties.saveToFile("settings");

        // The device id comes from local properties, not from the arguments.
        DesktopClientApplication.setDeviceId(localProperties.getDeviceId());
        DesktopClientApplication.setLogin(localProperties.getLogin());
        DesktopClientApplication.setCompanyIndex(localProperties.getCompanyIndex());

        // reset prev auth data first
        userAuthSessionService.getUserAuthSession().setAccessToken(null);
        // Both tokens are cleared before the call, so a failed login leaves the session with no
        // refresh token. The next getUserAccessToken then takes the re-login path.
        userAuthSessionService.getUserAuthSession().setRefreshToken(null);

        try {
            // Only a 404 becomes InvalidUserCredentialsException. Other HTTP errors and network
            // failures propagate unchanged.
            AuthDto authDto = registrationAuthClient.loginUser(login, password, companyIndex);

            userAuthSessionService.getUserAuthSession().setAccessToken(authDto.getAccessToken());
            userAuthSessionService.getUserAuthSession().setRefreshToken(authDto.getRefreshToken());

            log.info("Successful user login {}", login);

            return authDto;
        } catch (HttpClientErrorException.NotFound notFoundException) {
            throw new InvalidUserCredentialsException(notFoundException.getMessage());
        }
    }

    @Override
    public AuthDto reLoginUser() throws InvalidUserCredentialsException {
        log.info("Try to re-login user");
        String login = localProperties.getLogin();
        String companyIndex = localProperties.getCompanyIndex();
        // These are the credentials currently held in local properties, such as those loginUser
        // stored. Null values are passed on unchecked.
        String password = localProperties.getPassword();

        // reset prev auth data first
        userAuthSessionService.getUserAuthSession().setAccessToken(null);
        // As in loginUser, the old tokens are dropped first, so a failed re-login leaves the
        // session empty.
        userAuthSessionService.getUserAuthSession().setRefreshToken(null);

        try {
            AuthDto authDto = registrationAuthClient.loginUser(login, password, companyIndex);

            userAuthSessionService.getUserAuthSession().setAccessToken(authDto.getAccessToken());
            userAuthSessionService.getUserAuthSession().setRefreshToken(authDto.getRefreshToken());

            log.info("Successful user re-login {}", login);

            return authDto;
        } catch (HttpClientErrorException.NotFound notFoundException) {
            throw new InvalidUserCredentialsException(notFoundException.getMessage());
        }
    }

    @Override
    public String getUserAccessToken() throws InvalidUserCredentialsException {

        // Trace: right after a failed login the refresh token is null, so this branch does a full
        // re-login. After a successful login a refresh token is present, so the refresh-based
        // check is used instead.
        if (userAuthSessionService.getUserAuthSession().getRefreshToken() == null) {
            return reLoginUser().getAccessToken();
        } else {
            try {

                // The returned jwt is handed to the caller but not written into the session, so
                // the session keeps its earlier access token.
                AuthenticationDto newAuthenticationDto = registrationAuthClient.getUserAuthenticationWithRefresh();
                return newAuthenticationDto.getJwt();
            } catch (HttpClientErrorException.BadRequest exception) {
                log.error("Bad request while app user re-authentication with refresh status={} message={}, re-login needed",
                        exception.getRawStatusCode(), exception.getMessage());
                return reLoginUser().getAccessToken();
            } catch (RestClientResponseException exception) {
                log.error("Error while app user re-authentication with refresh status={} message={}",
                        exception.getRawStatusCode(), exception.getMessage());
                throw exception;
            } catch (Exception exception) {
                log.error("Error while app user re-authentication with refresh message={}",
                        exception.getMessage());
                throw exception;
            }
        }
    }
}
