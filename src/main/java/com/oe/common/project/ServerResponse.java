/*
 * Pairs a JAX-RS Response with an optional typed value; the one-argument constructor leaves the
 * value null, as used for error and value-less outcomes.
 */
package com.oe.common.project;

import javax.ws.rs.core.Response;

public class ServerResponse<T> {
    private final Response response;
    private T value = null;

    public ServerResponse(Response response, T value) {
        this.response = response;
        this.value = value;
    }

    public ServerResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public T getValue() {
        return value;
    }
}
