/*
 * Runs the library end to end against a local server. A JDK HttpServer on a free loopback port
 * answers "hello " plus the raw query. Two factory beans registered in a Spring context supply a
 * blocking and an async proxy, and each sends one GET. The example then prints an AES round trip,
 * an id from UidGenerator, and the JSON form of a Customer whose phone is masked. The context is
 * closed before the server stops.
 */
package com.github.melrevia.example;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.github.melrevia.algorithm.encrypt.Aes;
import com.github.melrevia.httpclient.AsyncHttpClientProxy;
import com.github.melrevia.httpclient.AsyncHttpClientProxyFactoryBean;
import com.github.melrevia.httpclient.HttpClientProxy;
import com.github.melrevia.httpclient.HttpClientProxyFactoryBean;
import com.github.melrevia.httpclient.HttpResult;
import com.github.melrevia.id.UidGenerator;
import com.github.melrevia.json.annotation.StringMask;
import com.github.melrevia.json.serializer.JsonStringMaskSerializer;
import com.github.melrevia.util.JsonUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.context.support.GenericApplicationContext;

/**
 * The README's example: the library used as its callers use it.
 */
public final class Example {

    private Example() {}

    /**
     * Only phone goes through the mask serializer, with a mask length of 3; name is written as is.
     */
    static class Customer {
        private String name = "Alice";

        @JsonSerialize(using = JsonStringMaskSerializer.class)
        @StringMask(length = 3)
        private String phone = "13812345678";
    }

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The query is echoed undecoded, so the printed body shows how each proxy encoded the
            // "&" and the space.
            byte[] reply = ("hello " + exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        GenericApplicationContext context = new GenericApplicationContext();
        // The settings go onto the bean definitions; the proxies exist only after refresh, and
        // getBean by proxy type returns the object each factory bean produces.
        context.registerBean("httpClientProxy", HttpClientProxyFactoryBean.class, bean -> bean.getPropertyValues()
                .add("maxPerRoute", 8).add("timeoutMills", 3000).add("requestRetryCount", 1));
        context.registerBean("asyncHttpClientProxy", AsyncHttpClientProxyFactoryBean.class, bean -> bean.getPropertyValues()
                .add("maxPerRoute", 8).add("timeoutMills", 3000).add("maxConcurrencyCount", 4));
        context.refresh();
        HttpResult result = context.getBean(HttpClientProxy.class).get(url, Map.of("q", "a&b"), Map.of());
        System.out.println("HttpClientProxy: " + result.getStatus() + " " + result.getBody());
        result = context.getBean(AsyncHttpClientProxy.class).get(url, Map.of("q", "c d"), Map.of());
        System.out.println("AsyncHttpClientProxy: " + result.getStatus() + " " + result.getBody());
        // Closing the context destroys its beans, and destroying the async factory bean closes its
        // client.
        context.close();
        server.stop(0);

        // A seeded key, so the same seed always yields the same key and the printed ciphertext can
        // be decrypted with it.
        byte[] key = Aes.getKey128("example seed");
        String encrypted = Aes.encrypt("secret text", key);
        System.out.println("Aes encrypted: " + encrypted);
        System.out.println("Aes decrypted: " + Aes.decrypt(encrypted, key));
        System.out.println("UidGenerator: " + UidGenerator.generateId());
        System.out.println("JSON: " + JsonUtils.toJson(new Customer()));
    }
}
