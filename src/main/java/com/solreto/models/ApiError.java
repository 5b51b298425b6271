package com.solreto.models;

/**
 * Error body of a failed API call.
 */
public class ApiError {
    private String message;

    public ApiError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }
}
