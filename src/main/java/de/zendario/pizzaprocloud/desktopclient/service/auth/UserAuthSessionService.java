/*
 * Holds one session object, created empty with the service, that every caller of
 * getUserAuthSession shares and changes through its setters.
 */
package de.zendario.pizzaprocloud.desktopclient.service.auth;

import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.UserAuthSession;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class UserAuthSessionService implements IUserAuthSessionService {

    /**
     * The reference is final, but UserAuthService changes the tokens inside it in place.
     */
    @Getter
    private final UserAuthSession userAuthSession = UserAuthSession.builder().build();
}
