/*
 * Stand-in for the TSL SDK's ModelException (not served): a model could not start a task.
 */
package com.uk.tsl.rfid;

public class ModelException extends Exception {

    public ModelException(String message) {
        super(message);
    }
}
