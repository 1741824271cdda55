/*
 * Turns a URL, parameters, a body and headers into Apache HttpClient request objects and hands
 * each to the subclass's request method, which executes it and returns an HttpResult. POST with a
 * map sends the parameters as a UTF-8 form-encoded body. POST with a string sends that string as a
 * UTF-8 entity. GET, PUT and DELETE carry their parameters only in the query string and send no
 * body. Every public method ends in the private post funnel or in request directly, so subclasses
 * see one entry point for all HTTP methods.
 */
package com.github.melrevia.httpclient;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHttpClientProxy {

    private static final Logger logger = LoggerFactory.getLogger(AbstractHttpClientProxy.class);

    public HttpResult post(String requestUrl, Map<String, String> requestParam) {
        // An empty header map means no headers are added, since both subclasses skip empty maps.
        return post(requestUrl, requestParam, Maps.newHashMap());
    }

    public HttpResult post(String requestUrl, Map<String, String> requestParam, Map<String, String> requestHeader) {
        // A null map is rejected, but an empty map is accepted and sends an empty form body.
        Preconditions.checkNotNull(requestParam, "Request parameter must not be null");
        List<NameValuePair> nameValuePairs = Lists.newArrayList();
        // Pairs follow the map's iteration order, so a HashMap gives no fixed field order.
        requestParam.forEach((name, value) -> nameValuePairs.add(new BasicNameValuePair(name, value)));
        HttpEntity requestEntity = new UrlEncodedFormEntity(nameValuePairs, StandardCharsets.UTF_8);
        return post(requestUrl, requestHeader, requestEntity);
    }

    public HttpResult post(String requestUrl, String requestBody) {
        return post(requestUrl, requestBody, Maps.newHashMap());
    }

    public HttpResult post(String requestUrl, String requestBody, Map<String, String> requestHeader) {
        Preconditions.checkNotNull(requestBody, "Request body must not be null");
        // The full body is logged at info level on every call.
        logger.info("Send POST request body: {}", requestBody);
        HttpEntity requestEntity = new StringEntity(requestBody, StandardCharsets.UTF_8);
        return post(requestUrl, requestHeader, requestEntity);
    }

    /**
     * Null or empty parameters leave the URL unchanged.
     */
    public HttpResult get(String requestUrl, Map<String, String> requestParam, Map<String, String> requestHeader) {
        HttpGet httpGet = new HttpGet(getFullRequestUrl(requestUrl, requestParam));
        return request(httpGet, requestHeader);
    }

    public HttpResult put(String requestUrl, Map<String, String> requestParam, Map<String, String> requestHeader) {
        HttpPut httpPut = new HttpPut(getFullRequestUrl(requestUrl, requestParam));
        return request(httpPut, requestHeader);
    }

    public HttpResult delete(String requestUrl, Map<String, String> requestParam, Map<String, String> requestHeader) {
        HttpDelete httpDelete = new HttpDelete(getFullRequestUrl(requestUrl, requestParam));
        return request(httpDelete, requestHeader);
    }

    /**
     * Shared end point of every POST overload. The URL null check lives here, so each POST variant
     * gets it.
     */
    private HttpResult post(String requestUrl, Map<String, String> requestHeader, HttpEntity requestEntity) {
        Preconditions.checkNotNull(requestUrl, "Request url must not be null");
        Preconditions.checkNotNull(requestEntity, "HttpEntity must not be null");
        HttpPost httpPost = new HttpPost(requestUrl);
        httpPost.setEntity(requestEntity);
        return request(httpPost, requestHeader);
    }

    private String getFullRequestUrl(String requestUrl, Map<String, String> requestParam) {
        Preconditions.checkNotNull(requestUrl, "Request url must not be null");
        if (MapUtils.isEmpty(requestParam)) {
            return requestUrl;
        }
        List<NameValuePair> nameValuePairs = Lists.newArrayList();
        requestParam.forEach((name, value) -> nameValuePairs.add(new BasicNameValuePair(name, value)));
        try {
            // The builder has no scheme, host or path, so the built URI holds only the query.
            // getRawQuery returns it still percent-encoded.
            URIBuilder uriBuilder = new URIBuilder().setCharset(StandardCharsets.UTF_8);
            URI requestUri = uriBuilder.addParameters(nameValuePairs).build();
            return StringUtils.join(requestUrl, "?", requestUri.getRawQuery());
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Subclasses must apply the headers, execute the request and always return an HttpResult.
     */
    protected abstract HttpResult request(HttpRequestBase httpRequestBase, Map<String, String> requestHeader);
}
