package com.melnevo.index.report;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data transfer object for persisting a bloom filter.
 *
 * <ul>
 *   <li><strong>version</strong> is the serialization format version; only
 *       {@link #CURRENT_VERSION} is supported.</li>
 *   <li><strong>hashFunctionCount</strong> is the number of hash functions the
 *       filter uses.</li>
 *   <li><strong>data</strong> is the raw bitset as a long[].</li>
 * </ul>
 *
 * The core logic lives in {@link ByteArrayBloomFilter}.
 */
public record BloomFilterDto(
		@JsonProperty int version,
		@JsonProperty int hashFunctionCount,
		@JsonProperty long[] data
) {
	private static final int CURRENT_VERSION = 1;

	/**
	 * Deserializes the DTO into a {@link ByteArrayBloomFilter}.
	 *
	 * @throws IllegalArgumentException if the version is unknown
	 */
	public ByteArrayBloomFilter toFilter() {
		// Any other version is rejected instead of being read with a possibly different layout.
		if (version != CURRENT_VERSION) {
			throw new IllegalArgumentException(
					"Unsupported bloom filter version " + version + " (supported: " + CURRENT_VERSION + ")");
		}
		// The array is cloned so the filter does not share the DTO's backing array.
		return new ByteArrayBloomFilter(hashFunctionCount, data.clone());
	}

	/**
	 * Serializes the given filter into a DTO.
	 */
	public static BloomFilterDto fromFilter(ByteArrayBloomFilter filter) {
		// The version is always written as CURRENT_VERSION, so every DTO this produces passes the
		// check in toFilter.
		return new BloomFilterDto(CURRENT_VERSION, filter.getHashFunctionCount(), filter.getData());
	}
}
