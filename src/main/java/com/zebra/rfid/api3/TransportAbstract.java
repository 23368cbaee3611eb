/*
 * Declares what a transport must supply: connect, reconnect, disconnect, string write and read,
 * and a string queue for responses.
 */
package com.zebra.rfid.api3;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

public abstract class TransportAbstract{
	public abstract boolean Connect(String address);
	public abstract boolean ReConnect();
	public abstract void Disconnect();
	public abstract void WriteData(String receivedString) throws IOException;
	public abstract String ReadData();
	public abstract void SetQueue(BlockingQueue<String> apiResponseQue);
}
