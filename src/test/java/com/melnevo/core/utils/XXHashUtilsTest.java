package com.melnevo.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.jpountz.xxhash.StreamingXXHash64;

import org.junit.jupiter.api.Test;

/** Tests {@link XXHashUtils}. */
class XXHashUtilsTest {

	/** The one-shot hash is the standard xxHash64 (seed 0), and streaming the parts gives the hash of the whole. */
	@Test
	void streamingHashEqualsOneShotHash() {
		assertEquals(0xEF46DB3751D8E999L, XXHashUtils.xxhash64(""));

		StreamingXXHash64 hash = XXHashUtils.streamingHash64();
		XXHashUtils.updateHash(hash, "ab");
		XXHashUtils.updateHash(hash, "c".getBytes());
		assertEquals(Long.toHexString(XXHashUtils.xxhash64("abc")), XXHashUtils.asReadableString(hash));
	}
}
