package com.fendavel.irisco.wuws.model;

import java.nio.charset.StandardCharsets;

/**
 * Reply of a smart-home call (ICAPI.haRequest): the HTTP status, the protobuf body of a success,
 * or the error text of a failure.
 */
public class ResponseProtoBuf {

    private int statusCode;
    private boolean error;
    private String errorResponse;
    private byte[] response;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getErrorResponse() {
        return errorResponse;
    }

    public void setErrorResponse(String errorResponse) {
        this.errorResponse = errorResponse;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse(byte[] response) {
        this.response = response;
    }

    /**
     * The body read as UTF-8 text, or null when there is none.
     */
    public String getResponseString() {
        return response == null ? null : new String(response, StandardCharsets.UTF_8);
    }
}
