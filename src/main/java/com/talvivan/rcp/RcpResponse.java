/*
 * Turns the reader's incoming byte stream into RCP frames and hands each frame's payload to an
 * iRcpEvent callback chosen by its code. The listener from getOnBytesAvailableListener gathers
 * bytes into whole frames, checks the CRC unless the target is PR9000, logs the frame, and passes
 * it as an int array to parse9000RxData or parse9200RxData. The parsers read the code at offset 2
 * and the length at offsets 3 and 4, copy the payload out and call mRcpEvent. setRcpEvent must run
 * before any dispatched frame arrives, or the call throws NullPointerException.
 */
package com.talvivan.rcp;

import android.util.Log;

import com.talvivan.common.OnBytesAvailableListener;
import com.talvivan.common.ReaderIo;

import java.io.ByteArrayOutputStream;

public class RcpResponse {

	/**
	 * Chooses the parser and whether the CRC is checked; set once by the constructor.
	 */
	private targetType mTarget = null;
	public enum targetType {
		PR9000,
		PR9200
	}
	public RcpResponse(targetType target){
		mTarget= target;
	}
	/**
	 * Receives every parsed frame; a frame whose code matches no branch reaches no callback.
	 */
	public iRcpEvent mRcpEvent;
	private OnBytesAvailableListener mListener = new OnBytesAvailableListener(){
		// A packet may come split across calls (or several in one): bytes are joined as
		// audioReceiver joins them, from a 0xBB until the payload the length field gives, the end
		// mark and the CRC are in.
		private final ByteArrayOutputStream mIncoming = new ByteArrayOutputStream();
		// Payload length taken from bytes 3 and 4 once the fifth byte arrives; a frame ends at
		// payload + 8 bytes.
		private int mPayloadLen;

		public void onBytesAvailable(byte[] chunk){
			for (byte b : chunk) {
				// Bytes before a 0xBB are dropped, so after noise the stream resynchronises on the
				// next preamble.
				if (mIncoming.size() == 0 && b != (byte)0xBB)
					continue;
				mIncoming.write(b);
				if (mIncoming.size() == 5)
					mPayloadLen = RcpLib.convertByteArrayToInt(mIncoming.toByteArray(), 3, 2);
				// Worked: length bytes giving 2 complete the frame at 10 bytes; the buffer is
				// reset before dispatch, so the bytes left in chunk start a new frame.
				if (mIncoming.size() >= 8 && mIncoming.size() == mPayloadLen + 8) {
					byte[] packet = mIncoming.toByteArray();
					mIncoming.reset();
					onPacket(packet);
				}
			}
		}

		private void onPacket(byte[] buf){
			// Byte.valueOf keeps the sign, so bytes from 0x80 up become negative ints; the parsers
			// mask with 0xff where they need unsigned values.
			int[] rxBuf = new int[buf.length];
			for(int i = 0 ; i < rxBuf.length ; i++){
				rxBuf[i] = Byte.valueOf(buf[i]);
			}
			// Frames failing the CRC are dropped with a log line and reach no callback; PR9000
			// frames are not checked.
			if(mTarget!= targetType.PR9000 && !RcpLib.Chk_CRC(rxBuf)){
				Log.i("RCPRsp","crc_error");
				return;
			}
			// A logging failure is printed and does not stop the dispatch.
			try {
				ReaderIo.log_write(ReaderIo.logType.RSP, buf,buf.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			switch(mTarget){
			case PR9000:
				parse9000RxData(rxBuf);
				break;
			default:
				parse9200RxData(rxBuf);
				break;
			}
		}

	};
	public OnBytesAvailableListener getOnBytesAvailableListener() {
		return mListener;

	}
	public void setRcpEvent(iRcpEvent rcpEvent) {
		mRcpEvent = rcpEvent;
	}
	
	/**
	 * The code sits at offset 2, after preamble and type; the length is built with the byte at
	 * offset 3 as the high byte and offset 4 as the low byte.
	 */
	public void parse9200RxData(int[] rxBuf) {
		int index = 2;
		if (rxBuf.length < 5) {
			return;
		}
		int msb = rxBuf[index+1] & 0x000000ff;
		int lsb = rxBuf[index+2] & 0x000000ff;
		int len = (msb<<8) | lsb;
		byte cmd = (byte)rxBuf[index];
		// A length larger than the bytes after the header drops the frame instead of reading past
		// the array; reassembled frames always pass, since they hold payload + 8 bytes.
		if (len > rxBuf.length - 5) {
			return;
		}

		// The payload copy keeps the sign-extended ints, so callbacks may see negative values.
		int[] data = new int[len];
		System.arraycopy(rxBuf, 5, data, 0, len);

		if( cmd == (byte) 0xFF){
			mRcpEvent.onFailureReceived(data);
		}else if(cmd ==(byte) 0x22 ){
			mRcpEvent.onTagReceived(data);	
		}else if(cmd ==(byte) 0x23 ){
			// the last four payload bytes hold RSSI I/Q and attenuation I/Q
			if (data.length < 4) {
				return;
			}
			// Code 0x23 ends the payload with four RSSI bytes. Each channel's level in dB is
			// 20·log10 of its RSSI minus its attenuation minus 63; the two levels are summed as
			// amplitudes and converted back. Worked: RSSI 100 and attenuation 0 on both channels
			// give -23 dB each, about -19.99 combined, truncated to -19. If both RSSI bytes are 0,
			// the sum is 0 and the cast of negative infinity gives Integer.MIN_VALUE.
			int rssi_i = data[data.length-4]&0x000000ff;
			int rssi_q = data[data.length-3]&0x000000ff;
			int AtterenuationI = data[data.length-2]&0x000000ff;
			int AtterenuationQ = data[data.length-1]&0x000000ff;
			double total_gain_i = (20*Math.log10(rssi_i)) - AtterenuationI - 33 - 30;
			double total_gain_q = (20*Math.log10(rssi_q)) - AtterenuationQ - 33 - 30;
			double rssi_val_i =Math.pow(10, total_gain_i/20);
			double rssi_val_q =Math.pow(10, total_gain_q/20);
			double total_rssi_val = Math.sqrt(Math.pow(rssi_val_i, 2) + Math.pow(rssi_val_q, 2));
			int total_gain = (int) ((20*Math.log10(total_rssi_val)));
			// The tag data passed on is the payload without those four bytes.
			int[] cpy_data = new int[data.length-4];
			System.arraycopy(data, 0, cpy_data, 0, cpy_data.length);
			mRcpEvent.onTagWithRssiReceived(cpy_data,total_gain);
		}else if(cmd == (byte) 0xAA){
			mRcpEvent.onBeepStateReceived(data);
		}
		else if( cmd ==(byte) 0x0B){
			mRcpEvent.onSelectParamReceived(data);
		}else if( cmd ==(byte) 0xB3){
			mRcpEvent.onTxPowerLevelReceived(data);
		}else if( cmd ==(byte) 0xAB || cmd ==(byte) 0xB2 || cmd ==(byte) 0x07 ||
				cmd ==(byte) 0x82 || cmd ==(byte) 0x17 || cmd ==(byte) 0x37 || cmd ==(byte) 0x46 ||
				cmd ==(byte) 0x48 || cmd ==(byte) 0x65 || cmd ==(byte) 0xD2 || cmd ==(byte) 0xD3 ||
				cmd ==(byte) 0x0C || cmd ==(byte) 0x0E || cmd ==(byte) 0x12 || cmd ==(byte) 0x14 ||
				cmd ==(byte) 0x31 || cmd ==(byte) 0x33 || cmd ==(byte) 0x35){	
			mRcpEvent.onSuccessReceived(data);
		}else if( cmd ==(byte) 0x06){
			mRcpEvent.onRegionReceived(data);
		}else if( cmd ==(byte) 0x11){
			mRcpEvent.onChannelReceived(data);
		}else if( cmd ==(byte) 0x32){
			mRcpEvent.onModulationParamReceived(data);
		}else if( cmd ==(byte) 0x34){
			mRcpEvent.onAnticolParamReceived(data);
		}else if( cmd ==(byte) 0x13){
			mRcpEvent.onFhLbtReceived(data);
		}else if( cmd ==(byte) 0x30){
			mRcpEvent.onHoppingTableReceived(data);
		}
		else if( cmd ==(byte) 0x03){
			mRcpEvent.onReaderInfoReceived(data);
		}
		else if( cmd ==(byte) 0x0D){
			mRcpEvent.onQueryParamReceived(data);
		}
		else if( cmd ==(byte) 0x08){
			mRcpEvent.onResetReceived(data);
		}
		else if( cmd ==(byte) 0xC5){
			mRcpEvent.onRssiReceived(data);
		}
		else if( cmd ==(byte) 0xB7){
			mRcpEvent.onTempReceived(data);
		}
		else if( cmd == (byte) 0xDD){
			mRcpEvent.onAdcReceived(data);
		}
		else if( cmd == (byte) 0xAD){
			mRcpEvent.onTestFerPacketReceived(data);
		}
		else if( cmd == (byte) 0x84){
			mRcpEvent.onAuthenticat(data);
		}
		else if( cmd == (byte) 0xD4){
			mRcpEvent.onRegistryItemReceived(data);
		}else if( cmd == (byte) 0x29 ){
			mRcpEvent.onTagMemoryReceived(data);
		}
		else if( cmd == (byte) 0x2A ){
			mRcpEvent.onTagMemoryLongReceived(data);
		}

	}
	/**
	 * Same framing as parse9200RxData, but the codes map differently: 0xAA goes to
	 * onChannelReceived here rather than to onBeepStateReceived.
	 */
	public void parse9000RxData(int[] rxBuf) {
		if (rxBuf.length < 5) {
			return;
		}
		int msb = rxBuf[3] & 0x000000ff;
		int lsb = rxBuf[4] & 0x000000ff;
		int len = (msb<<8) | lsb;
		byte cmd = (byte)rxBuf[2];
		if (len > rxBuf.length - 5) {
			return;
		}

		int[] data = new int[len];
		System.arraycopy(rxBuf, 5, data, 0, len);
		if( cmd == (byte)0xAA){
			mRcpEvent.onChannelReceived(data);
		}
		else if(cmd == (byte)0xAB || cmd == (byte)0xB0 || cmd == (byte)0xB2 ){
			mRcpEvent.onSuccessReceived(data);
		}
		else if(cmd == (byte)0x22 ){
			mRcpEvent.onTagReceived(data);
		}
		else if(cmd == (byte)0x0B ){
			mRcpEvent.onSelectParamReceived(data);
		}
		else if(cmd == (byte)0x0D ){
			mRcpEvent.onQueryParamReceived(data);
		}
		else if( cmd == (byte)0x07 || cmd == (byte)0x27 || cmd == (byte)0x28 || cmd ==(byte) 0x14 ||
				cmd == (byte)0x0C || cmd == (byte)0x0E){
			mRcpEvent.onSuccessReceived(data);
		}
		else if(cmd == (byte)0x03 ){
			mRcpEvent.onReaderInfoReceived(data);
		}
		else if(cmd == (byte)0x06 ){
			mRcpEvent.onRegionReceived(data);
		}
		else if(cmd == (byte)0xFF ){
			mRcpEvent.onFailureReceived(data);
		}
		else if(cmd == (byte)0xE9 ){
			// Code 0xE9 prints the payload as characters up to the first zero byte, then reports
			// the frame as a reset.
			System.out.println();
			StringBuilder sb = new StringBuilder(data.length);

			for(int idx = 0; idx < data.length; idx++){
				if(data[idx] == 0){
					break;
				}
				sb.append((char)data[idx]);
			}
			System.out.println(sb.toString());
			mRcpEvent.onResetReceived(data);
		}
		else if(cmd == (byte)0x01 ){
			mRcpEvent.onResetReceived(data);
			// Code 0x01 also reports a fixed three-value ADC array {90, 0, 100}; 0xEC below
			// reports {1, 0, 100}.
			int[] tmp = new int[3];
			tmp[0] = 90;
			tmp[2] = 100;
			mRcpEvent.onAdcReceived(tmp);
		}
		else if(cmd == (byte)0xEC ){
			int[] tmp = new int[3];
			tmp[0] = 1;
			tmp[2] = 100;
			mRcpEvent.onAdcReceived(tmp);
		}
		else{
			// Unknown codes print the whole frame in hex and reach no callback.
			System.out.println();
			System.out.printf("Unknown Command: ");
			for(int idx = 0; idx < rxBuf.length; idx++){
				System.out.printf("%02X ", (byte)rxBuf[idx]);
			}
			System.out.println();
		}
	}

}
