package de.zendario.pizzaprocloud.desktopclient.service.auth;

import static org.assertj.core.api.Assertions.assertThat;

import de.zendario.pizzaprocloud.desktopclient.CloudFake;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.UserAuthSession;

import org.junit.jupiter.api.Test;

class UserAuthSessionTest {

    @Test
    void onlyADecodableTokenPastItsExpiryIsExpired() {
        // A string that does not parse as a JWT, or no token at all, counts as not expired rather
        // than throwing.
        assertThat(UserAuthSession.builder().accessToken(CloudFake.token(-5)).build().tokenIsExpired()).isTrue();
        assertThat(UserAuthSession.builder().accessToken(CloudFake.token(60)).build().tokenIsExpired()).isFalse();
        assertThat(UserAuthSession.builder().accessToken("not a jwt").build().tokenIsExpired()).isFalse();
        assertThat(UserAuthSession.builder().build().tokenIsExpired()).isFalse();
    }
}
