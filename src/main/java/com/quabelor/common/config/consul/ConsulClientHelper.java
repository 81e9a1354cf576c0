/*
 * Builds absolute URLs from parts and runs single HTTP requests, handing each response to a
 * caller-supplied processor. Each execution opens its own default client and closes both client
 * and response once the processor returns or throws, so the processor must read everything it
 * needs before returning.
 */
package com.quabelor.common.config.consul;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.validation.constraints.NotNull;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

@Immutable
@ThreadSafe
public class ConsulClientHelper {


    public String buildUrl(@NotNull String hostName, int port, @NotNull String resourcePath, @NotNull String scheme) {
        Preconditions.checkArgument(!StringUtils.isEmpty(hostName), "baseUrl cannot be empty");
        Preconditions.checkArgument(!StringUtils.isEmpty(resourcePath), "resourcePath cannot be empty");

        try {
            return new URIBuilder()
                    .setScheme(scheme)
                    .setPort(port)
                    .setHost(hostName)
                    .setPath(resourcePath)
                    .build().toString();
        } catch (URISyntaxException e) {
            throw new ConsulClientException("Unable to construct a valid url: " + e.getMessage(), e);
        }
    }

    /**
     * Returns whatever the processor produces; IOExceptions from executing the request reach the
     * caller.
     */
    public <T> T executeHttpMethod(@NotNull HttpSubmitterFunction<HttpResponse, T> responseProcessor,
                                   @NotNull HttpRequestBase request) throws IOException {
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            return responseProcessor.execute(response);
        }
    }

    /**
     * Same client and response lifecycle as the function form, for processors that only inspect
     * the response.
     */
    public void executeHttpMethod(@NotNull HttpSubmitterConsumer<HttpResponse> responseProcessor,
                                  @NotNull HttpRequestBase request) throws IOException {
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            responseProcessor.execute(response);
        }
    }
}
