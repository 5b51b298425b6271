package com.solreto.models;

/**
 * Error body of a failed API call.
 */
public class ApiError {
    private String message;

    public ApiError(String str) {
        this.message = str;
    }

    public String getMessage() {
        return this.message;
    }
}
