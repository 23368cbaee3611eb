/*
 * Declares one abstract method that subclasses implement to return a length for a character
 * sequence.
 */
package com.valtarex.material;

public abstract class METLengthChecker {

    public abstract int getLength(CharSequence s);
}
