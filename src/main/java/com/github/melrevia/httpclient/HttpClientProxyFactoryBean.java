/*
 * A Spring FactoryBean that builds an HttpClientProxy from maxPerRoute, timeoutMills and
 * requestRetryCount. getObject assembles a pooling connection manager, one timeout for connection
 * request, connect and socket, a standard retry handler and a gzip response interceptor into a
 * CloseableHttpClient. It keeps that client so destroy can close it. isSingleton returns true.
 */
package com.github.melrevia.httpclient;

import com.github.melrevia.httpclient.interceptor.GzipHttpResponseInterceptor;
import com.google.common.base.Preconditions;

import java.util.Objects;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

public final class HttpClientProxyFactoryBean implements FactoryBean<HttpClientProxy>, DisposableBean {

    private CloseableHttpClient httpClient;

    private int maxPerRoute;
    private int timeoutMills;
    private int requestRetryCount;

    public int getMaxPerRoute() {
        return maxPerRoute;
    }

    public void setMaxPerRoute(int maxPerRoute) {
        this.maxPerRoute = maxPerRoute;
    }

    public int getTimeoutMills() {
        return timeoutMills;
    }

    public void setTimeoutMills(int timeoutMills) {
        this.timeoutMills = timeoutMills;
    }

    public int getRequestRetryCount() {
        return requestRetryCount;
    }

    public void setRequestRetryCount(int requestRetryCount) {
        this.requestRetryCount = requestRetryCount;
    }

    @Override
    public HttpClientProxy getObject() throws Exception {
        // requestRetryCount may stay 0, which means no retries; the other two must be set.
        Preconditions.checkArgument(0 != maxPerRoute && 0 != timeoutMills);
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setDefaultMaxPerRoute(maxPerRoute);
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(timeoutMills)
                .setConnectTimeout(timeoutMills)
                .setSocketTimeout(timeoutMills)
                .build();
        // With a count of 0, retrying requests already sent is off as well. A count of 3 allows up
        // to three retries, including requests whose body was already fully sent.
        boolean requestSentRetryEnabled = 0 != requestRetryCount;
        HttpRequestRetryHandler httpRequestRetryHandler = new StandardHttpRequestRetryHandler(requestRetryCount, requestSentRetryEnabled);
        // Each getObject call replaces the stored client, so destroy closes only the latest one.
        httpClient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connectionManager)
                .setRetryHandler(httpRequestRetryHandler)
                .addInterceptorFirst(new GzipHttpResponseInterceptor())
                .build();
        return new HttpClientProxy(httpClient);
    }

    @Override
    public Class<HttpClientProxy> getObjectType() {
        return HttpClientProxy.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void destroy() throws Exception {
        if (Objects.nonNull(httpClient)) {
            httpClient.close();
        }
    }
}
