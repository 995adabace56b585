/*
 * Gives access to the session object that holds the current access and refresh tokens.
 */
package de.zendario.pizzaprocloud.desktopclient.service.auth;

import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.UserAuthSession;

public interface IUserAuthSessionService {

    UserAuthSession getUserAuthSession();
}
