package com.solreto.models;

/**
 * Request body that sends its content as "data".
 */
public class ApiWrapper<T> {
    private T data;

    public ApiWrapper(T data) {
        this.data = data;
    }
}
