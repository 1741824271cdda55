/*
 * A Spring FactoryBean that builds an AsyncHttpClientProxy from maxPerRoute, timeoutMills and
 * maxConcurrencyCount, which must be set before getObject. getObject builds an IO reactor with one
 * thread per available processor, a pooling connection manager and a request config that uses the
 * same timeout for connection request, connect and socket. It then wraps the client in a proxy
 * that has a gzip response interceptor. isSingleton returns true, and destroy closes the client
 * held in the field.
 */
package com.github.melrevia.httpclient;

import com.github.melrevia.httpclient.interceptor.GzipHttpResponseInterceptor;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Objects;
import java.util.concurrent.ThreadFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;

public class AsyncHttpClientProxyFactoryBean implements FactoryBean<AsyncHttpClientProxy>, DisposableBean {

    /**
     * Kept so destroy can close it. Each getObject call overwrites it with a new client.
     */
    private CloseableHttpAsyncClient httpAsyncClient;

    private int maxPerRoute;
    /**
     * Milliseconds, applied to every reactor and request timeout below.
     */
    private int timeoutMills;
    private int maxConcurrencyCount;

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

    public int getMaxConcurrencyCount() {
        return maxConcurrencyCount;
    }

    public void setMaxConcurrencyCount(int maxConcurrencyCount) {
        this.maxConcurrencyCount = maxConcurrencyCount;
    }

    @Override
    public AsyncHttpClientProxy getObject() throws Exception {
        // Rejects only zero values, so a property that was never set fails here with
        // IllegalArgumentException. Negative values pass this check.
        Preconditions.checkArgument(0 != maxPerRoute && 0 != timeoutMills && 0 != maxConcurrencyCount);
        // Socket keep-alive is on, and the connect and read timeouts at socket level match the
        // request-level ones.
        IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                .setIoThreadCount(Runtime.getRuntime().availableProcessors())
                .setConnectTimeout(timeoutMills)
                .setSoTimeout(timeoutMills)
                .setSoKeepAlive(Boolean.TRUE)
                .build();
        DefaultConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(ioReactorConfig);
        PoolingNHttpClientConnectionManager connectionManager = new PoolingNHttpClientConnectionManager(ioReactor);
        // Caps pooled connections per host route; the pool's overall maximum keeps the manager's
        // default.
        connectionManager.setDefaultMaxPerRoute(maxPerRoute);
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(timeoutMills)
                .setConnectTimeout(timeoutMills)
                .setSocketTimeout(timeoutMills)
                .build();
        // Reactor threads are named AsyncHttpClientProxy-0, AsyncHttpClientProxy-1 and so on.
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("AsyncHttpClientProxy-%d").build();
        // The client is built but not started; AsyncHttpClientProxy starts it on the first
        // request.
        httpAsyncClient = HttpAsyncClients.custom()
                .setThreadFactory(threadFactory)
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .build();
        AsyncHttpClientProxy asyncHttpClientProxy = new AsyncHttpClientProxy(httpAsyncClient, maxConcurrencyCount);
        // The proxy runs this interceptor on each response before reading the body.
        asyncHttpClientProxy.addResponseInterceptor(new GzipHttpResponseInterceptor());
        return asyncHttpClientProxy;
    }

    @Override
    public Class<?> getObjectType() {
        return AsyncHttpClientProxy.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void destroy() throws Exception {
        if (Objects.nonNull(httpAsyncClient)) {
            httpAsyncClient.close();
        }
    }
}
