/*
 * Stand-in for the TSL ASCII protocol SDK's ICommandParameters (not served): the standard command
 * parameters -n (take no action), -p (read parameters) and -x (reset parameters), which
 * CommandParameters reads and writes.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

public interface ICommandParameters {

    /** True when the command takes -n: the reader keeps the parameters but does not run. */
    boolean implementsTakeNoAction();

    TriState getTakeNoAction();

    void setTakeNoAction(TriState value);

    /** True when the command takes -p: the reader reports the parameters it keeps. */
    boolean implementsReadParameters();

    TriState getReadParameters();

    void setReadParameters(TriState value);

    /** True when the command takes -x: the reader resets its kept parameters first. */
    boolean implementsResetParameters();

    TriState getResetParameters();

    void setResetParameters(TriState value);
}
