/*
 * A thin REST client for the print service queue. claim posts a claim request and returns the
 * claimed tasks, and report puts a status report for one task. Both send JSON to paths under the
 * configured print service URL through a single RestTemplate with a 10 s connect and 20 s read
 * timeout. The Spring constructor also adds the auth request and response interceptors.
 */
package de.zendario.pizzaprocloud.desktopclient.service.printer.queue;

import de.zendario.pizzaprocloud.desktopclient.properties.UrlProperties;
import de.zendario.pizzaprocloud.desktopclient.service.auth.interceptor.AuthRequestInterceptor;
import de.zendario.pizzaprocloud.desktopclient.service.auth.interceptor.AuthResponseInterceptor;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.ClaimedPrintTasksDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.PrintTaskClaimRequestDto;
import de.zendario.pizzaprocloud.desktopclient.service.printer.queue.dto.PrintTaskReportDto;

import java.time.Duration;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@Slf4j
public class PrintQueueClient {

    private final UrlProperties urlProperties;
    private final RestTemplate restTemplate;

    @Autowired
    public PrintQueueClient(UrlProperties urlProperties,
                            RestTemplateBuilder restTemplateBuilder,
                            @Lazy AuthRequestInterceptor requestInterceptor,
                            @Lazy AuthResponseInterceptor responseInterceptor) {
        // @Lazy injects proxies that look up the interceptor beans on first use rather than when
        // this service is created. Both interceptors then run on every request, in list order.
        this(
                urlProperties,
                restTemplateBuilder.interceptors(List.of(requestInterceptor, responseInterceptor))
        );
    }

    /**
     * Called directly, this builds the client without interceptors. The timeouts are set here for
     * both construction paths.
     */
    PrintQueueClient(UrlProperties urlProperties, RestTemplateBuilder restTemplateBuilder) {
        this.urlProperties = urlProperties;
        this.restTemplate = restTemplateBuilder
                .setConnectTimeout(Duration.ofSeconds(10))
                .setReadTimeout(Duration.ofSeconds(20))
                .build();
    }

    /**
     * With the default error handler, a non-2xx status makes RestTemplate throw. The returned body
     * is null when the server sends none.
     */
    public ClaimedPrintTasksDto claim(PrintTaskClaimRequestDto request) {
        return restTemplate.exchange(
                urlProperties.getPrintServiceUrl() + "/printTasks/claim",
                HttpMethod.POST,
                new HttpEntity<>(request, jsonHeaders()),
                ClaimedPrintTasksDto.class
        ).getBody();
    }

    /**
     * The task id goes into the path as given. The response is thrown away, so a failure shows
     * only as a thrown exception.
     */
    public void report(String printTaskId, PrintTaskReportDto report) {
        restTemplate.exchange(
                urlProperties.getPrintServiceUrl() + "/printTasks/" + printTaskId + "/status",
                HttpMethod.PUT,
                new HttpEntity<>(report, jsonHeaders()),
                Void.class
        );
    }

    private HttpHeaders jsonHeaders() {
        // A new header object is made for each request, with only Content-Type set to JSON.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return headers;
    }
}
