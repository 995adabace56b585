package de.zendario.pizzaprocloud.desktopclient.service.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.RefreshResponseDto;
import de.zendario.pizzaprocloud.desktopclient.service.auth.interceptor.AuthResponseInterceptor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.http.client.MockClientHttpResponse;
import org.springframework.web.client.HttpClientErrorException;

class AuthResponseInterceptorTest {

    /**
     * The real session service, so refreshed tokens can be read back. Only the registration client
     * is mocked.
     */
    private final UserAuthSessionService sessionService = new UserAuthSessionService();
    private final IRegistrationAuthClient registrationAuthClient = mock(IRegistrationAuthClient.class);
    private final AuthResponseInterceptor interceptor = new AuthResponseInterceptor(sessionService, registrationAuthClient);
    private final List<String> sentBearers = new ArrayList<>();
    private final List<ClientHttpResponse> responses = new ArrayList<>();

    // answers 401 to the first call, then 200
    private ClientHttpRequestExecution unauthorizedOnce() {
        return (request, body) -> {
            sentBearers.add(request.getHeaders().getFirst("Authorization"));
            responses.add(spy(new MockClientHttpResponse(new byte[0], sentBearers.size() == 1 ? HttpStatus.UNAUTHORIZED : HttpStatus.OK)));
            return responses.get(responses.size() - 1);
        };
    }

    private static MockClientHttpRequest request(String path) {
        return new MockClientHttpRequest(HttpMethod.POST, URI.create("http://cloud" + path));
    }

    @Test
    void a401RefreshesOnceAndRetriesWithTheNewToken() throws Exception {
        sessionService.getUserAuthSession().setRefreshToken("refresh-1");
        when(registrationAuthClient.refreshToken("refresh-1")).thenReturn(new RefreshResponseDto("access-2", "refresh-2"));

        var response = interceptor.intercept(request("/print/printTasks/claim"), new byte[0], unauthorizedOnce());

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The first call carried no bearer at all. The retry carries the refreshed access token.
        assertThat(sentBearers).containsExactly(null, "Bearer access-2");
        assertThat(sessionService.getUserAuthSession().getRefreshToken()).isEqualTo("refresh-2");
        verify(responses.get(0)).close(); // the answered 401 gives its connection back
    }

    @Test
    void aRetriedRequestAndTheAuthEndpointsAreNotRefreshedAgain() throws Exception {
        MockClientHttpRequest retried = request("/print/printTasks/claim");
        // X-Retry marks a request as already retried, so its 401 is passed through without another
        // refresh.
        retried.getHeaders().add("X-Retry", "true");
        assertThat(interceptor.intercept(retried, new byte[0], unauthorizedOnce()).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        sentBearers.clear();
        // Login and refresh endpoints get their 401 back unchanged. Refreshing here would call the
        // refresh endpoint from within itself.
        assertThat(interceptor.intercept(request("/registration/app/login"), new byte[0], unauthorizedOnce()).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
        sentBearers.clear();
        assertThat(interceptor.intercept(request("/registration/auth/refresh"), new byte[0], unauthorizedOnce()).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
        verify(registrationAuthClient, never()).refreshToken(any());
    }

    @Test
    void aFailedRefreshIsThrownAndTheNextOneRunsAgain() {
        // A failing refresh throws to the caller.
        when(registrationAuthClient.refreshToken(any())).thenThrow(HttpClientErrorException.create(HttpStatus.UNAUTHORIZED, "", null, null, null));

        assertThatThrownBy(() -> interceptor.intercept(request("/print/printTasks/claim"), new byte[0], unauthorizedOnce()))
                .isInstanceOf(HttpClientErrorException.class);
        sentBearers.clear();
        assertThatThrownBy(() -> interceptor.intercept(request("/print/printTasks/claim"), new byte[0], unauthorizedOnce()))
                .isInstanceOf(HttpClientErrorException.class);
        // Two failures mean two refresh calls: a failed refresh is not remembered.
        verify(registrationAuthClient, times(2)).refreshToken(any());
    }
}
