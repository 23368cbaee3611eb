/*
 * Message and status with the grouped email contact data.
 */
package com.valtarex.sync;

public class EmailContactResponse {

    public String message;

    public Integer status;

    public EmailContactData Data;
}
