/*
 * Builds and checks RCP frames in one shared byte buffer, laid out as preamble 0xBB, type, code, a
 * two-byte payload length, the payload, end mark 0x7E and a two-byte CRC. startEncodePacket writes
 * the header and end mark but not the payload, and endEncodePacket then adds the CRC.
 * checkValidPacket and the two checkExpected methods read whatever frame the buffer holds. Every
 * method locates the end mark and CRC from payload_len as set by the last checkPacketSize call, so
 * the calls must stay in that order on the one instance.
 */
package com.talvivan.rcp;

public class RcpPacket {
	// internal variables
	private static final int PACKET_LEN_EXCLUDING_PAYLOAD = 8;
	/**
	 * Offset of the first payload byte: preamble, type, code and the two length bytes take offsets
	 * 0 to 4.
	 */
	public static final int PAYLOAD_INDEX = 5;
	/**
	 * The only instance, since the constructor is private; all callers share its buffer and
	 * lengths.
	 */
	public final static RcpPacket INSTANCE = new RcpPacket();
	/**
	 * Frame buffer sized max_payload_len + 8, so the largest payload seen still fits with header,
	 * end mark and CRC; it may be longer than the current frame.
	 */
	protected byte [] packet;
	/**
	 * Frame length set by checkPacketSize: through the end mark, or through the CRC when extended.
	 */
	protected int packet_len;
	/**
	 * Payload length of the current frame; it fixes where the end mark (5 + payload_len) and the
	 * CRC (6 + payload_len) sit.
	 */
	protected int payload_len;
	/**
	 * Payload capacity of packet; it only grows.
	 */
	private int max_payload_len = 256;
	
	private RcpPacket() {
		packet = new byte[max_payload_len + PACKET_LEN_EXCLUDING_PAYLOAD];
	}
	
	public static RcpPacket getInstance() { return INSTANCE; }
	
	// Packet layout: Preamble(0xBB) | Type | Code | PL(2 bytes) | Payload | EndMask(0x7E) | UCRC16(2 bytes)
	
	private byte getPreamble() {
		return packet[0];
	}
	
	private byte getType() {
		return packet[1];
	}
	
	private byte getCode() {
		return packet[2];
	}
	
	private byte getEndMask() {
		return packet[payload_len + PAYLOAD_INDEX];
	}
	
	private int  getUCRC16() throws RcpException {
		// The CRC is read from the two bytes right after the end mark.
		return RcpLib.convertByteArrayToInt(packet, payload_len + PAYLOAD_INDEX + 1, 2);
	}
	
	// Sets packet array and length according to the payload length
	// extendedLength == true: packet length also counts the UCRC16 bytes
	public void checkPacketSize(int len, boolean extendedLength) {
		
		// Growing replaces the array, so bytes written earlier are lost and the new array is all
		// zeros; sizing must therefore come before any frame byte is written.
		if (len > max_payload_len) { // new packet array will be allocated.
			max_payload_len = len;
			packet = new byte[max_payload_len + PACKET_LEN_EXCLUDING_PAYLOAD];
		}
		payload_len = len;
		// Worked: len 1 gives 9 bytes with the CRC (offsets 0 to 8), or 7 bytes without it, ending
		// at the end mark at offset 6.
		if (extendedLength == true ) {
			packet_len = len + PAYLOAD_INDEX + 3;
		} else {
			packet_len = len + PAYLOAD_INDEX + 1;
		}
	}
	
	// Assemble packet from Preamble to EndMask
	public void startEncodePacket(byte type, byte code, int payload_len,boolean isExtended) throws RcpException {
		
		// Sizing comes first because it may swap the buffer; the payload bytes are not written
		// here and keep whatever the array held.
		checkPacketSize(payload_len, isExtended);
		packet[0] = (byte)0xBB;
		packet[1] = type;
		packet[2] = code;
		RcpLib.convertIntToByteArray(payload_len, packet, 3, 2);
		packet[payload_len + PAYLOAD_INDEX] = (byte)0x7E;
		
	}
	
	// Assemble UCRC16
	public void endEncodePacket() throws RcpException {
		// Must follow startEncodePacket and the payload writes, because the CRC is computed from
		// this instance's current buffer and stored right after the end mark.
		RcpLib.convertIntToByteArray(RcpLib.calculateCRC(this), packet, payload_len + PAYLOAD_INDEX + 1, 2);
	}
	
	// This function checks whether command format is right.
	private void checkValidPayloadFormat0(int len) throws RcpException {	
		// The payload must be exactly len bytes.
		if (payload_len != len)
			throw new RcpException("invalid packet format", (byte)3);
	}
	
	private void checkValidPayloadFormat1() throws RcpException {	
		// The payload must be a single zero byte.
		if ((payload_len != 1) || (packet[PAYLOAD_INDEX] != 0))
			throw new RcpException("invalid packet format", (byte)3);
	}
	
	private void checkValidPayloadFormat2() throws RcpException {	
		if ((RcpLib.covertUShorttoInt(packet[PAYLOAD_INDEX + 6]) +7 != payload_len) ||
			((packet[PAYLOAD_INDEX + 6] & 0x7F) != 0) )
			throw new RcpException("invalid packet format", (byte)3);
	}
	
	private void checkValidPayloadFormat3() throws RcpException {	
		// The payload must be two bytes, with the low three bits of the second byte clear.
		if ((payload_len != 2) || ((packet[PAYLOAD_INDEX + 1] & 0x07) != 0))
			throw new RcpException("invalid packet format", (byte)3);
	}

	private void checkValidPayloadFormat4() throws RcpException {	
		// The payload must be one byte longer than the value of its first byte: a first byte of 4
		// requires 5 payload bytes.
		if (payload_len != (1 + RcpLib.covertUbytetoInt(packet[PAYLOAD_INDEX])))
			throw new RcpException("invalid packet format", (byte)3);
	}
	
	private void checkValidPayloadFormat5() throws RcpException {	
		// The payload must be the single byte 0x1F.
		if ((payload_len != 1) || (packet[PAYLOAD_INDEX] != 0x1F))
			throw new RcpException("invalid packet format", (byte)3);
	}

	public void checkValidPacket() throws RcpException {
		
		// Framing is checked before the CRC: the type must be 0, 1 or 2, and the end mark is
		// looked for at 5 + payload_len, so payload_len must already match the frame in the
		// buffer.
		if (    (getPreamble() != (byte)0xBB) ||
				((getType() != 0) && (getType() != 1) && (getType() != 2)) ||
				(getEndMask() != (byte)0x7E))
			throw new RcpException("invalid packet format", (byte)3);
		
		// A bad CRC is reported with code 4, unlike the format failures, which use code 3.
		if (getUCRC16() != RcpLib.calculateCRC(this))
			throw new RcpException("invalid packet: CRC mismatch", (byte)4);
		
		if (getType() == 0)
			return; // only responses and notifications are checked further
		

		try {
			// Each known code picks a payload rule; codes 0x03, 0x22, 0x24, 0x29, 0xD4 and 0xD8,
			// and any code not listed, pass without a payload check.
			if (getCode() == (byte)0x01) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x03) 
				;
			
			else if (getCode() == (byte)0x06) 
				checkValidPayloadFormat0(1);
			
			else if (getCode() == (byte)0x07) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x08) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x0B) 
				checkValidPayloadFormat2();
			
			else if (getCode() == (byte)0x0C) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x0D) 
				checkValidPayloadFormat3();
			
			else if (getCode() == (byte)0x0E) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x11) 
				checkValidPayloadFormat0(2);
			
			else if (getCode() == (byte)0x12) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x13) 
				checkValidPayloadFormat0(11);
			
			else if (getCode() == (byte)0x14) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0xB3) 
				checkValidPayloadFormat0(2);
			
			else if (getCode() == (byte)0xB2) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x17) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x22 || getCode() == (byte)0x24) 
				;
			
			else if (getCode() == (byte)0x27) {
				// For 0x27 and 0x36 the rule depends on type: a single zero byte for type 1, the
				// single byte 0x1F for type 2.
				if (getType() == 1)
					checkValidPayloadFormat1();
				else if (getType() == 2)
					checkValidPayloadFormat5();
			}
			
			else if (getCode() == (byte)0x28) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x29) 
				;
			
			else if (getCode() == (byte)0x30) 
				checkValidPayloadFormat4();
			
			else if (getCode() == (byte)0x31) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x32) 
				checkValidPayloadFormat0(4);
			
			else if (getCode() == (byte)0x33) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x34) 
				checkValidPayloadFormat0(1);
			
			else if (getCode() == (byte)0x35) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x36) {
				if (getType() == 1)
					checkValidPayloadFormat1();
				else if (getType() == 2)
					checkValidPayloadFormat5();
			}
			
			else if (getCode() == (byte)0x37) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x46) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x47) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x48) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x65) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0x82) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0xB7) 
				checkValidPayloadFormat0(1);
			
			else if (getCode() == (byte)0xC5) 
				checkValidPayloadFormat0(2);
			
			else if (getCode() == (byte)0xD2) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0xD3) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0xD4 || getCode() == (byte)0xD8) 
				;
			
			else if (getCode() == (byte)0xD9) 
				checkValidPayloadFormat1();
			
			else if (getCode() == (byte)0xFF) 
				checkValidPayloadFormat0(1);
			else 
				;
		} catch (RcpException e) {
			throw e;
		}
	}
	
	private boolean isResponseFailure() {
		return ((getCode() == (byte)0xFF) && (getType() == 1));
	}
	
	private boolean isNotificationFailure() {
		return ((getCode() == (byte)0xFF) && (getType() == 2));
	}
	
	/**
	 * Returns normally only for a type 1 frame whose code equals command. A type 1 frame with code
	 * 0xFF is a failure whose first payload byte picks the message and exception code, e.g. 0x0E
	 * gives code 14 and any unlisted byte gives -2. Any other type gives code 5, and a different
	 * code gives code 7.
	 */
	public void checkExpectedResponse(byte command) throws RcpException {

		if (isResponseFailure())
			switch (packet[PAYLOAD_INDEX]) {
				case (byte)0xFF:
					throw new RcpException("CRC error", (byte)-1);
				case (byte)0x09:
					throw new RcpException("fail to read tag memory", (byte)9);
				case (byte)0x0B:
					throw new RcpException("read type C tag ID multiple in operation", (byte)11);
				case (byte)0x10:
					throw new RcpException("fail to write data", (byte)16);
				case (byte)0x0D:
					throw new RcpException("not in mode - read type C tag ID multiple", (byte)13);
				case (byte)0x0E:
					throw new RcpException("invalid command parameters", (byte)14);
				case (byte)0x12:
					throw new RcpException("fail to kill a tag", (byte)18);
				case (byte)0x13:
					throw new RcpException("fail to lock a tag", (byte)19);
				case (byte)0x15:
					throw new RcpException("fail to read a tag", (byte)21);
				case (byte)0x18:
					throw new RcpException("not supported command", (byte)24);
				default:
					throw new RcpException("unknown failure", (byte)-2);
			}
		else if (getType() != 1)
			throw new RcpException("not response", (byte)5);
		else if (getCode() != command) {
			throw new RcpException("unexpected response", (byte)7);
		}
	}

	/**
	 * Mirrors checkExpectedResponse for type 2 frames and uses the same failure table. Only code
	 * 0x22 returns normally; a code equal to command throws with -16, any other code throws with
	 * -15, and a type other than 2 throws with 6.
	 */
	public void checkExpectedNotification(byte command) throws RcpException {

		if (isNotificationFailure())
			switch (packet[PAYLOAD_INDEX]) {
				case (byte)0xFF:
					throw new RcpException("CRC error", (byte)-1);
				case (byte)0x09:
					throw new RcpException("fail to read tag memory", (byte)9);
				case (byte)0x0B:
					throw new RcpException("read type C tag ID multiple in operation", (byte)11);
				case (byte)0x10:
					throw new RcpException("fail to write data", (byte)16);
				case (byte)0x0D:
					throw new RcpException("not in mode - read type C tag ID multiple", (byte)13);
				case (byte)0x0E:
					throw new RcpException("invalid command parameters", (byte)14);
				case (byte)0x12:
					throw new RcpException("fail to kill a tag", (byte)18);
				case (byte)0x13:
					throw new RcpException("fail to lock a tag", (byte)19);
				case (byte)0x15:
					throw new RcpException("fail to read a tag", (byte)21);
				case (byte)0x18:
					throw new RcpException("not supported command", (byte)24);
				default:
					throw new RcpException("unknown failure", (byte)-2);
			}
		else if (getType() != 2)
			throw new RcpException("not notificaiton", (byte)6);
		else if (getCode() != (byte)0x22)
			if (getCode() == command)
				throw new RcpException("multiple read complete", (byte)-16);
			else {
				throw new RcpException("unexpected notification", (byte)-15);
			}
	}
}
