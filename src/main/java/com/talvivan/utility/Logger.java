package com.talvivan.utility;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes text to a capture file. initFile opens (or creates) the file under
 * external storage in a folder named after the tag; write appends the text as given;
 * releaseFile closes it. Calls may come from different threads, so they are synchronized.
 * I/O errors are logged and the logger then does nothing.
 */
public class Logger {
	private String mTag = "Logger";
	private Writer mWriter;

	public Logger() {
	}

	public synchronized void initFile(String tag, String fileName) {
		releaseFile();
		mTag = tag;
		File dir = new File(Environment.getExternalStorageDirectory(), tag);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.e(mTag, "cannot create " + dir);
			return;
		}
		try {
			mWriter = new FileWriter(new File(dir, fileName), true);
		} catch (IOException e) {
			Log.e(mTag, "cannot open " + fileName, e);
			mWriter = null;
		}
	}

	public synchronized void write(String text) {
		if (mWriter == null)
			return;
		try {
			mWriter.write(text);
		} catch (IOException e) {
			Log.e(mTag, "write failed", e);
		}
	}

	public synchronized void releaseFile() {
		if (mWriter == null)
			return;
		try {
			mWriter.close();
		} catch (IOException e) {
			Log.e(mTag, "close failed", e);
		}
		mWriter = null;
	}
}
