package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/** Class that decodes and appends the standard command parameters: -n -p and -x.
 *
 */
public final class CommandParameters {
	

	/** Appends any contained standard parameters onto the given command line.
	 *
	 * @param parameters
	 *            The parameters to be added.
	 * @param sb
	 *            The StringBuilder onto which the command line is appended.
	 *
	 */
	public static void appendToCommandLine(final ICommandParameters parameters, final StringBuilder sb) {
		// The implements check comes first, so a getter is only queried on objects that support
		// that parameter.
		if ((parameters.implementsTakeNoAction()) && (parameters.getTakeNoAction() == TriState.YES)) {
			// Flags are appended with no separator between them, so YES for all three gives
			// "-n-p-x"; NO and NOT_SPECIFIED add nothing.
			sb.append("-n");
		}
		if ((parameters.implementsReadParameters()) && (parameters.getReadParameters() == TriState.YES)) {
			sb.append("-p");
		}
		if ((parameters.implementsResetParameters()) && (parameters.getResetParameters() == TriState.YES)) {
			sb.append("-x");
		}
	}
	
	/** Parses the single character given
	 *
	 * @param parameters
	 *            The object into which the result is placed
	 * @param parameter
	 *            A one character string with the character to parse.
	 *
	 * @return true if the string is a recognized parameter
	 */
	public static boolean parseParameterFor(final ICommandParameters parameters, final String parameter) {
		// Only a one-character string is accepted; "np" or an empty string returns false and
		// changes nothing.
		if (parameter.length() == 1) {
			switch (parameter.charAt(0)) {
				case 'n':
					// Parsing only ever sets YES; setDefaultParametersFor returns the values to
					// NOT_SPECIFIED.
					parameters.setTakeNoAction(TriState.YES);
					return true;
				case 'p':
					parameters.setReadParameters(TriState.YES);
					return true;
				case 'x':
					parameters.setResetParameters(TriState.YES);
					return true;
				default:
					return false;
			}
		}
		
		return false;
	}
	

	/** Sets the parameters to their default/not-specified state.
	 *
	 * @param parameters
	 *            The object whose parameters are to be set.
	 *
	 */
	public static void setDefaultParametersFor(final ICommandParameters parameters) {
		parameters.setTakeNoAction(TriState.NOT_SPECIFIED);
		parameters.setReadParameters(TriState.NOT_SPECIFIED);
		parameters.setResetParameters(TriState.NOT_SPECIFIED);
	}
}
