/*
 * Copies a stream's text, on its own thread, into an in-memory buffer until the stream ends or the
 * thread is interrupted while nothing is ready. getData hands out the collected text.
 */
package com.soldarex.vdf.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A thread class that reads from an input stream
 */
public class StreamReaderThread extends Thread {

	StringBuilder data;
	InputStream stream;

	public StreamReaderThread(InputStream stream, String threadName) {
		super(threadName);
		this.stream = stream;
		this.data = new StringBuilder();
	}

	@Override
	public void run() {
		InputStreamReader reader = new InputStreamReader(stream);
		try {
			char[] chs = new char[4096];
			boolean interrupted = false;
			while (true) {
				// Polling ready() with 100 ms sleeps, instead of blocking in read, lets an
				// interrupt end the loop. After an interrupt, input already available is still
				// read until ready() turns false. Characters are decoded with the platform default
				// charset.
				if (reader.ready()) {
					int count = reader.read(chs);
					if (count < 0) {
						break;
					}
					data.append(new String(chs, 0, count));
				}
				else {
					if (interrupted) {
						break;
					}
					else {
						try {
							Thread.sleep(100);
						}
						catch (InterruptedException e) {
							interrupted = true;
						}
					}
				}
			}
		}
		catch (IOException e) {
		}
		finally {
			try {
				reader.close();
			}
			catch (IOException e) {
			}
		}
	}

	/**
	 * invokeCommand calls this only after joining the thread, once the thread has stopped
	 * appending to data.
	 */
	public String getData() {
		return data.toString();
	}
}
