/*
 * Stand-in for the Zebra RFID API3 SDK's UpdateStatus (not served): the state of a radio firmware
 * update; the stand-in reader never runs one, so it holds nothing.
 */
package com.zebra.rfid.api3;

public class UpdateStatus {
}
