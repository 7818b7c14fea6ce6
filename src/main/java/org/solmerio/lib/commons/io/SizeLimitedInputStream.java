package org.solmerio.lib.commons.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Input stream that throws an {@link IOException} as soon as more than a maximum number of bytes is read. */
public class SizeLimitedInputStream extends FilterInputStream {

	/** The maximum number of bytes that may be read. */
	private final long maxSize;

	/** Description of the stream's source, used in the error message. */
	private final String description;

	/** The number of bytes read so far. */
	private long bytesRead;

	/** Creates the stream, which allows at most maxSize bytes to be read from the given stream. */
	public SizeLimitedInputStream(InputStream in, long maxSize, String description) {
		super(in);
		this.maxSize = maxSize;
		this.description = description;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			count(1);
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count = super.read(buffer, offset, length);
		if (count > 0) {
			count(count);
		}
		return count;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		count(skipped);
		return skipped;
	}

	private void count(long count) throws IOException {
		bytesRead += count;
		if (bytesRead > maxSize) {
			throw new IOException(description + " exceeds the maximum size of " + maxSize + " bytes");
		}
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
