/*
 * Runs requests on an Apache async client but blocks each caller on the Future until its response
 * arrives, so callers see synchronous behaviour. A semaphore caps how many requests are in flight
 * at once, and the client is started on first use. Each interceptor added through
 * addResponseInterceptor runs, in the order added, on every response before its body is read. Only
 * a 200 response with an entity has its body read, as UTF-8. Any exception turns into status 500
 * with the exception message as the body.
 */
package com.github.melrevia.httpclient;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncHttpClientProxy extends AbstractHttpClientProxy {

    private static final Logger logger = LoggerFactory.getLogger(AsyncHttpClientProxy.class);

    private CloseableHttpAsyncClient httpAsyncClient;
    /**
     * Permits equal maxConcurrencyCount. Each request holds one from before execute until the
     * finally block.
     */
    private Semaphore concurrencyLock;
    /**
     * A plain list that every request iterates, so interceptors should be added before requests
     * start.
     */
    private List<HttpResponseInterceptor> httpResponseInterceptors;

    public AsyncHttpClientProxy(CloseableHttpAsyncClient httpAsyncClient, int maxConcurrencyCount) {
        this.httpAsyncClient = httpAsyncClient;
        this.concurrencyLock = new Semaphore(maxConcurrencyCount);
        httpResponseInterceptors = Lists.newArrayList();
    }

    public void addResponseInterceptor(HttpResponseInterceptor httpResponseInterceptor) {
        httpResponseInterceptors.add(httpResponseInterceptor);
    }

    @Override
    protected HttpResult request(HttpRequestBase httpRequestBase, Map<String, String> requestHeader) {
        Preconditions.checkNotNull(httpRequestBase, "HttpRequestBase must not be null");
        String method = httpRequestBase.getRequestLine().getMethod();
        logger.info("Send [{}] async request url [{}]", method, httpRequestBase.getRequestLine().getUri());
        if (MapUtils.isNotEmpty(requestHeader)) {
            // setHeader replaces any header of the same name already on the request.
            requestHeader.forEach(httpRequestBase::setHeader);
        }
        HttpResult httpResult = new HttpResult();
        HttpContext httpContext = HttpClientContext.create();
        // The client is started lazily on the first request rather than when it is built.
        if (!httpAsyncClient.isRunning()) {
            httpAsyncClient.start();
        }
        try {
            // Blocks without reacting to interrupts until a permit is free. It sits inside the
            // try, so the finally block releases the permit even if execute fails.
            concurrencyLock.acquireUninterruptibly();
            // No callback is given; the result is read only through the Future.
            Future<HttpResponse> httpResponseFuture = httpAsyncClient.execute(httpRequestBase, httpContext,null);
            // Waits with no timeout of its own and relies on the client's connect and socket
            // timeouts.
            HttpResponse httpResponse = httpResponseFuture.get();
            for (HttpResponseInterceptor httpResponseInterceptor : httpResponseInterceptors) {
                httpResponseInterceptor.process(httpResponse, httpContext);
            }
            HttpEntity responseEntity = httpResponse.getEntity();
            // A non-200 status or a missing entity leaves the body unset, although the status is
            // still recorded.
            if (Objects.nonNull(responseEntity) && HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                httpResult.setBody(IOUtils.toString(responseEntity.getContent(), StandardCharsets.UTF_8));
            }
            httpResult.setStatus(httpResponse.getStatusLine().getStatusCode());
        } catch (Exception e) {
            // A locally made 500 differs from a server's 500 only in that the body holds the
            // exception message.
            httpResult.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            httpResult.setBody(e.getMessage());
            logger.error("Send async request [" + httpRequestBase.getRequestLine().getUri() + "] failed", e);
        } finally {
            concurrencyLock.release();
            httpRequestBase.releaseConnection();
        }
        return httpResult;
    }
}
