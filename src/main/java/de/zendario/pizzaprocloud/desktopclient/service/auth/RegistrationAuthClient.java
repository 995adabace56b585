/*
 * HTTP client for the registration service's login, token refresh and authentication check; it
 * also decodes base64 credential payloads. Each call builds its URI from UrlProperties and sends
 * JSON with the app version as User-Agent. All calls go through one RestTemplate with 10-second
 * connect and read timeouts and two interceptors. Failures are logged, with the HTTP status when
 * there is one, and rethrown unchanged. Callers such as UserAuthService therefore react by
 * exception type, for example a 404 or 400 subclass.
 */
package de.zendario.pizzaprocloud.desktopclient.service.auth;

import de.zendario.pizzaprocloud.desktopclient.properties.UrlProperties;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.AuthCredentialsDto;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.AuthDto;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.AuthenticationDto;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.LoginDto;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.RefreshRequestDto;
import de.zendario.pizzaprocloud.desktopclient.service.auth.dto.RefreshResponseDto;
import de.zendario.pizzaprocloud.desktopclient.service.auth.interceptor.AuthRequestInterceptor;
import de.zendario.pizzaprocloud.desktopclient.service.auth.interceptor.AuthResponseInterceptor;
import de.zendario.pizzaprocloud.desktopclient.util.Base64Util;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@Slf4j
public class RegistrationAuthClient implements IRegistrationAuthClient {

    private final UrlProperties urlProperties;
    private final RestTemplate restTemplate;

    /**
     * Sent as the User-Agent header on every request.
     */
    @Value("${app.version}")
    private String serverVersion;

    @Autowired
    public RegistrationAuthClient(
            UrlProperties urlProperties,
            RestTemplateBuilder restTemplateBuilder,
            @Lazy AuthRequestInterceptor requestInterceptor,
            @Lazy AuthResponseInterceptor responseInterceptor) {
        this.urlProperties = urlProperties;
        this.restTemplate = restTemplateBuilder
                .setConnectTimeout(Duration.ofSeconds(10))
                .setReadTimeout(Duration.ofSeconds(10))
                .interceptors(List.of(requestInterceptor, responseInterceptor))
                .build();
    }

    @Override
    public AuthCredentialsDto decodeAuthData(String encodedAuthData) {
        // Keys are looked up by exact name. A missing key gives a null field instead of an error.
        Map<String, String> authData = Base64Util.decodeJsonData(encodedAuthData);
        return AuthCredentialsDto.builder()
                .companyIndex(authData.get("companyIndex"))
                .login(authData.get("login"))
                .password(authData.get("password"))
                .build();
    }

    @Override
    public AuthDto loginUser(String email, String password, String companyIndex) {
        // The URI is built on each call from the registration service address returned by
        // UrlProperties, with "/app/login" appended.
        URI uri = UriComponentsBuilder
                .fromUriString(urlProperties.getRegistrationServiceUrl() + "/app/login")
                .encode()
                .build(false)
                .toUri();

        // The login value goes into the email field of the request body.
        LoginDto body = LoginDto.builder()
                .email(email)
                .password(password)
                .companyIndex(companyIndex)
                .build();

        HttpEntity<?> request = new HttpEntity<>(body, generateHeaders());

        try {
            ResponseEntity<AuthDto> response = restTemplate
                    .exchange(uri, HttpMethod.POST, request, AuthDto.class);

            // By default RestTemplate throws a RestClientResponseException subclass for 4xx and
            // 5xx responses, so error statuses never reach this return.
            return response.getBody();
        } catch (RestClientResponseException ex) {
            log.error("Login failed, status {} companyIndex {}, user {}, errorMessage {}",
                    ex.getRawStatusCode(), companyIndex, email, ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Login failed, companyIndex {}, user {}, errorMessage {}",
                    companyIndex, email, ex.getMessage());
            throw ex;
        }
    }

    @Override
    public RefreshResponseDto refreshToken(String refreshToken) {

        log.info("Refreshing token");

        URI uri = UriComponentsBuilder
                .fromUriString(urlProperties.getRegistrationServiceUrl() + "/auth/refresh")
                .encode()
                .build(false)
                .toUri();

        // The refresh token travels in the JSON body, not in a header.
        RefreshRequestDto body = RefreshRequestDto.builder()
                .refreshToken(refreshToken)
                .build();

        HttpEntity<?> request = new HttpEntity<>(body, generateHeaders());

        try {
            ResponseEntity<RefreshResponseDto> response = restTemplate.exchange(
                    uri, HttpMethod.POST, request, RefreshResponseDto.class);

            return response.getBody();
        } catch (RestClientResponseException ex) {
            log.error("Refresh token failed, status {} errorMessage {}",
                    ex.getRawStatusCode(), ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Refresh token failed, errorMessage {}",
                    ex.getMessage());
            throw ex;
        }
    }

    @Override
    public AuthenticationDto getUserAuthenticationWithRefresh() {
        URI uri = UriComponentsBuilder
                .fromUriString(urlProperties.getRegistrationServiceUrl() + "/auth/authenticated")
                .encode()
                .build(false)
                .toUri();

        // There is no body, and this method sets no authorization header itself; only the content
        // type and User-Agent are added here.
        HttpEntity<?> request = new HttpEntity<>(null, generateHeaders());

        try {
            ResponseEntity<AuthenticationDto> response = restTemplate.exchange(
                    uri, HttpMethod.GET, request, AuthenticationDto.class);

            // UserAuthService reads the jwt from this body and uses it as the access token.
            return response.getBody();
        } catch (RestClientResponseException ex) {
            log.error("Authentication failed, status {} errorMessage {}",
                    ex.getRawStatusCode(), ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            log.error("Authentication failed, errorMessage {}",
                    ex.getMessage());
            throw ex;
        }
    }

    private HttpHeaders generateHeaders() {
        // A new headers object is built per request, so nothing added by one call leaks into
        // another.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("User-Agent", serverVersion);

        return headers;
    }
}
