package com.github.melrevia.httpclient;

/**
 * Result of one request: the HTTP status and, for a 200 reply, the body; on failure status 500
 * and the error message.
 */
public class HttpResult {

    private int status;
    private String body;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
