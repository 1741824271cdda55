/*
 * Executes each request synchronously on a CloseableHttpClient and maps the outcome into an
 * HttpResult: the status code always, and the body only for 200 responses with an entity. An
 * IOException becomes status 500 with the exception message as the body. The constructor is
 * package-private, and HttpClientProxyFactoryBean supplies the configured client.
 */
package com.github.melrevia.httpclient;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpClientProxy extends AbstractHttpClientProxy {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientProxy.class);

    private CloseableHttpClient httpClient;

    HttpClientProxy(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    protected HttpResult request(HttpRequestBase httpRequestBase, Map<String, String> requestHeader) {
        Preconditions.checkNotNull(httpRequestBase, "HttpRequestBase must not be null");
        String method = httpRequestBase.getRequestLine().getMethod();
        logger.info("Send [{}] request url [{}]", method, httpRequestBase.getRequestLine().getUri());
        if (MapUtils.isNotEmpty(requestHeader)) {
            requestHeader.forEach(httpRequestBase::setHeader);
        }
        HttpResult httpResult = new HttpResult();
        // try-with-resources closes the response, which returns the connection to the pool once
        // the entity is consumed.
        try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequestBase, HttpClientContext.create())) {
            HttpEntity responseEntity = httpResponse.getEntity();
            if (Objects.nonNull(responseEntity) && HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                // EntityUtils.toString uses the charset from the response's Content-Type and falls
                // back to ISO-8859-1 when none is given, unlike the async proxy, which always
                // reads UTF-8.
                httpResult.setBody(EntityUtils.toString(responseEntity));
            }
            httpResult.setStatus(httpResponse.getStatusLine().getStatusCode());
        } catch (IOException e) {
            httpResult.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            httpResult.setBody(e.getMessage());
            logger.error("Send request [" + httpRequestBase.getRequestLine().getUri() + "] failed", e);
        } finally {
            httpRequestBase.releaseConnection();
        }
        return httpResult;
    }
}
