/*
 * Stand-in for the TSL ASCII protocol SDK's LoggerResponder (not served): writes every response
 * line of the reader to the Android log.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import android.util.Log;

import java.util.List;

public class LoggerResponder implements IAsciiCommandResponder {

    private static final String TAG = "LoggerResponder";

    @Override
    public void processResponse(List<String> lines, boolean ownResponse) {
        for (String line : lines) {
            Log.d(TAG, line);
        }
    }
}
