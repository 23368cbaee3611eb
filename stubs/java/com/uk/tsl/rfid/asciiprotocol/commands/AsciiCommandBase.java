/*
 * Stand-in for the TSL ASCII protocol SDK's command base (not served): a command builds the line
 * sent to the reader and reads the reader's response lines.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.ICommandResponseLifecycleDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * A command sent with AsciiCommander.executeCommand, and also a responder. Response lines have the
 * form "XX: value": "OK:" ends a successful response, "ER: <code>" a failed one and "ME: <text>"
 * adds a message; the other headers are read by the subclasses.
 *
 * Added as a responder, a command takes the responses to commands of its own kind that it did not
 * send itself (other commands' or those the reader starts on its trigger) only after
 * setCaptureNonLibraryResponses(true).
 */
public abstract class AsciiCommandBase implements IAsciiCommandResponder {

    private final String mCommandName;
    private boolean mSynchronousCommand;
    private boolean mCaptureNonLibraryResponses;
    private ICommandResponseLifecycleDelegate mResponseLifecycleDelegate;
    private boolean mSuccessful;
    private String mErrorCode;
    private final List<String> mMessages = new ArrayList<String>();

    protected AsciiCommandBase(String commandName) {
        mCommandName = commandName;
    }

    /** The line sent to the reader: the command name followed by the parameters that are set. */
    public String getCommandLine() {
        StringBuilder sb = new StringBuilder(mCommandName);
        appendParameters(sb);
        return sb.toString();
    }

    /** Appends " -name value" (or "-name") for each parameter that is set. */
    protected void appendParameters(StringBuilder sb) {
    }

    /** Appends " -name value" when the value is not empty. */
    protected static void appendParameter(StringBuilder sb, String name, String value) {
        if (value != null && value.length() > 0) {
            sb.append(" -").append(name).append(' ').append(value);
        }
    }

    /** A synchronous command is answered before AsciiCommander.executeCommand returns. */
    public boolean isSynchronousCommand() {
        return mSynchronousCommand;
    }

    protected void setSynchronousCommand(boolean synchronous) {
        mSynchronousCommand = synchronous;
    }

    public void setCaptureNonLibraryResponses(boolean capture) {
        mCaptureNonLibraryResponses = capture;
    }

    public void setResponseLifecycleDelegate(ICommandResponseLifecycleDelegate delegate) {
        mResponseLifecycleDelegate = delegate;
    }

    /** True when the last response taken ended with "OK:". */
    public boolean isSuccessful() {
        return mSuccessful;
    }

    /** The code of the last "ER:" line, or null. */
    public String getErrorCode() {
        return mErrorCode;
    }

    /** The "ME:" messages of the last response. */
    public List<String> getMessages() {
        return mMessages;
    }

    @Override
    public void processResponse(List<String> lines, boolean ownResponse) {
        if (!ownResponse && !(mCaptureNonLibraryResponses && mCommandName.equals(commandNameOf(lines)))) {
            return;
        }
        mSuccessful = false;
        mErrorCode = null;
        mMessages.clear();
        beginResponse();
        if (mResponseLifecycleDelegate != null) {
            mResponseLifecycleDelegate.responseBegan();
        }
        for (String line : lines) {
            String header = line.length() >= 2 ? line.substring(0, 2) : line;
            String value = line.length() > 3 ? line.substring(3).trim() : "";
            if (header.equals("OK")) {
                mSuccessful = true;
            } else if (header.equals("ER")) {
                mErrorCode = value;
            } else if (header.equals("ME")) {
                mMessages.add(value);
            } else if (!header.equals("CS")) {
                processLine(header, value);
            }
        }
        endResponse();
        if (mResponseLifecycleDelegate != null) {
            mResponseLifecycleDelegate.responseEnded();
        }
    }

    /** Called before the lines of a response taken by this command. */
    protected void beginResponse() {
    }

    /** Reads one line other than CS, OK, ER and ME. */
    protected void processLine(String header, String value) {
    }

    /** Called after the last line of a response taken by this command. */
    protected void endResponse() {
    }

    /** The command a response answers, from its first line "CS: <command line>". */
    private static String commandNameOf(List<String> lines) {
        if (lines.isEmpty() || !lines.get(0).startsWith("CS:")) {
            return null;
        }
        return lines.get(0).substring(3).trim().split("[ -]", 2)[0];
    }
}
