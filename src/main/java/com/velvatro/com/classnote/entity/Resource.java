package com.velvatro.com.classnote.entity;

/**
 * One state of a request as seen by the UI: its status, the data it carries (may be null) and,
 * for an error, the message (the server's error body or the failure text).
 */
public class Resource<T> {
    public Status status;
    public T data;
    public String message;

    /**
     * Private, so every Resource comes from the factories below.
     */
    private Resource(Status status, T data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public static <T> Resource<T> success(T data) {
        return new Resource<>(Status.SUCCESS, data, null);
    }

    /**
     * An error may still carry data, for example what was loaded before the failure.
     */
    public static <T> Resource<T> error(String msg, T data) {
        return new Resource<>(Status.ERROR, data, msg);
    }

    /**
     * The data is kept by reference, so a caller may keep filling the same object or list.
     */
    public static <T> Resource<T> loading(T data) {
        return new Resource<>(Status.LOADING, data, null);
    }

    /**
     * Marks a request the server refused for lack of login. No message is attached.
     */
    public static <T> Resource<T> unauthorized(T data) {
        return new Resource<>(Status.UNAUTHORIZATION, data, null);
    }
}
