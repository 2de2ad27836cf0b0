/*
 * Static helpers that copy one stream into another and close a stream without throwing.
 */
package de.belsanex.g4b.offline;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for saving downloaded files.
 */
public class StreamUtils {

	/**
	 * Copies everything from in to out until the end of in. Neither stream is flushed or closed.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in chunks of up to 8 KB rather than byte by byte.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			// read may fill only part of the buffer, so only the first read bytes are written.
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Closes the stream if it is not null. An IOException on closing is ignored.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// nothing left to do with a stream that fails to close
			}
		}
	}
}
