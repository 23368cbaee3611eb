package com.talvivan.utility;

import java.io.EOFException;

/**
 * Fixed-size FIFO of bytes. One thread may put while another gets, so every method is
 * synchronized. When the buffer is full, put drops the oldest byte to make room.
 */
public class CircularByteBuffer {
	private final byte[] buf;
	private int head = 0;	// index of the next byte to get
	private int count = 0;	// bytes stored

	public CircularByteBuffer(int capacity) {
		buf = new byte[capacity];
	}

	public synchronized void put(byte b) {
		if (buf.length == 0)
			return;
		if (count == buf.length) {
			// full: overwrite the oldest byte
			head = (head + 1) % buf.length;
			count--;
		}
		buf[(head + count) % buf.length] = b;
		count++;
	}

	/**
	 * Removes and returns the oldest byte; throws EOFException when the buffer is empty.
	 */
	public synchronized byte get() throws EOFException {
		if (count == 0)
			throw new EOFException("buffer empty");
		byte b = buf[head];
		head = (head + 1) % buf.length;
		count--;
		return b;
	}

	public synchronized int length() {
		return count;
	}

	public synchronized void clear() {
		head = 0;
		count = 0;
	}
}
