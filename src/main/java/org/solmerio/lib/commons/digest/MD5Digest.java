package org.solmerio.lib.commons.digest;

import java.io.Serial;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import org.jspecify.annotations.Nullable;

/** An MD5 digest (16 bytes), usable as key of maps and element of sets. */
public final class MD5Digest implements Serializable, Comparable<MD5Digest> {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The digest bytes. */
	private final byte[] digest;

	/** Creates the digest of the data given to the message digest so far (which is then reset). */
	public MD5Digest(MessageDigest digest) {
		this.digest = digest.digest();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof MD5Digest md5 && Arrays.equals(digest, md5.digest);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(digest);
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MD5Digest other) {
		return Arrays.compareUnsigned(digest, other.digest);
	}

	/** Returns the digest as lower-case hex string. */
	@Override
	public String toString() {
		return HexFormat.of().formatHex(digest);
	}
}
