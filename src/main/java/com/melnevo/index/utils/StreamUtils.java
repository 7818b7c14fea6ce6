package com.melnevo.index.utils;

import com.google.common.io.CountingOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Common utils for streams
 */
public final class StreamUtils {

	/**
	 * Counts the bytes written to the {@code content} stream.
	 * 
	 * @param content
	 *            the stream the content should be written to
	 * @param writeStream
	 *            writes the content to the stream it is given
	 * @return the byte count of the written content to the {@code content}
	 */
	public static long writeWithByteCounter(OutputStream content,
			ConsumerWithException<OutputStream, IOException> writeStream) throws IOException {
		// Closing the counting stream also closes the wrapped content stream.
		try (CountingOutputStream counter = new CountingOutputStream(content)) {
			writeStream.accept(counter);
			// The count covers only bytes written through the counter, not anything already in the
			// target stream.
			return counter.getCount();
		}
	}

	private StreamUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
