/*
 * Swaps a gzip-encoded response entity for a decompressing wrapper, so code reading the response
 * body later gets plain bytes. Responses with no entity or no Content-Encoding header pass through
 * untouched.
 */
package com.github.melrevia.httpclient.interceptor;

import java.io.IOException;
import java.util.Objects;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.protocol.HttpContext;

/**
 * Gzip响应拦截器
 *
 */
public final class GzipHttpResponseInterceptor implements HttpResponseInterceptor {

    private static final String GZIP = "gzip";

    @Override
    public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
        HttpEntity responseEntity = response.getEntity();
        if (Objects.nonNull(responseEntity)) {
            Header contentHeader = responseEntity.getContentEncoding();
            if (Objects.nonNull(contentHeader)) {
                // A Content-Encoding value can list several codecs, e.g. "gzip, br"; any element
                // named gzip, matched case-insensitively, triggers the wrap.
                for (HeaderElement codec : contentHeader.getElements()) {
                    if (GZIP.equalsIgnoreCase(codec.getName())) {
                        response.setEntity(new GzipDecompressingEntity(responseEntity));
                        // Returning after the first match keeps the entity from being wrapped
                        // twice if gzip is listed more than once.
                        return;
                    }
                }
            }
        }
    }

}
