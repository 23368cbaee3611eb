package com.valtarex.sync;

public class ClockResponse {

    public String token;

    public String message;

    /**
     * Boxed Integer, so it may be null, and unboxing it then throws.
     */
    public Integer status;

    public Double Latitude;
}
