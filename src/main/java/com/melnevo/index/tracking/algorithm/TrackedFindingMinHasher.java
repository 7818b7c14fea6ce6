package com.melnevo.index.tracking.algorithm;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.region.Region;

/**
 * Computes MinHash signatures of the surroundings of findings (the units covered by the finding plus some context)
 * and estimates the similarity of two findings from their signatures.
 */
public final class TrackedFindingMinHasher {

	/** Number of hash functions, i.e. of entries in a signature. */
	private static final int HASH_COUNT = 16;

	/** Number of units taken as context before and after the finding. */
	private static final int CONTEXT_UNITS = 5;

	private TrackedFindingMinHasher() {
		// utility class
	}

	/**
	 * Returns the MinHash signature of the finding's surroundings in the given element, or {@code null} if there is
	 * no element or the surroundings contain no code.
	 */
	public static byte @Nullable [] hashEncode(@Nullable TrackedElement element, TrackedFinding finding) {
		if (element == null || element.getUnits().isEmpty()) {
			return null;
		}
		Region region = element.getUnitRegion(finding.getLocation());
		Set<String> shingles = new HashSet<>();
		for (int i = Math.max(0, region.getStart() - CONTEXT_UNITS); i <= Math.min(element.getUnits().size() - 1,
				region.getEnd() + CONTEXT_UNITS); i++) {
			String content = element.getUnits().get(i).getNormalizedContent();
			if (!content.isEmpty()) {
				shingles.add(content);
			}
		}
		if (shingles.isEmpty()) {
			return null;
		}
		ByteBuffer signature = ByteBuffer.allocate(HASH_COUNT * Integer.BYTES);
		for (int seed = 0; seed < HASH_COUNT; seed++) {
			int min = Integer.MAX_VALUE;
			for (String shingle : shingles) {
				min = Math.min(min, hash(shingle, seed));
			}
			signature.putInt(min);
		}
		return signature.array();
	}

	/** Returns the estimated Jaccard similarity (0 to 1) of the surroundings described by the two signatures. */
	public static double getSimilarity(byte[] signature1, byte[] signature2) {
		ByteBuffer first = ByteBuffer.wrap(signature1);
		ByteBuffer second = ByteBuffer.wrap(signature2);
		int count = Math.min(signature1.length, signature2.length) / Integer.BYTES;
		if (count == 0) {
			return 0;
		}
		int equal = 0;
		for (int i = 0; i < count; i++) {
			if (first.getInt() == second.getInt()) {
				equal++;
			}
		}
		return (double) equal / count;
	}

	/** Seeded hash of a string (murmur-style mixing of the string hash). */
	private static int hash(String value, int seed) {
		int h = value.hashCode() ^ (seed * 0x9E3779B9);
		h ^= h >>> 16;
		h *= 0x85EBCA6B;
		h ^= h >>> 13;
		h *= 0xC2B2AE35;
		h ^= h >>> 16;
		return h;
	}
}
