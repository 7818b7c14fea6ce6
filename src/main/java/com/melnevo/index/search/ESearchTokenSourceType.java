package com.melnevo.index.search;

/** The kinds of elements search tokens come from, each with a distinct byte used in the storage keys. */
public enum ESearchTokenSourceType {

	/** The content of a source file. */
	CODE((byte) 'c'),

	/** The path of a file. */
	PATH((byte) 'p'),

	/** The subject and description of an issue. */
	ISSUE((byte) 'i'),

	/** The subject and description of a specification item. */
	SPEC_ITEM((byte) 's'),

	/** The message of a commit. */
	COMMIT((byte) 'm');

	/** The byte identifying the type in storage keys. */
	private final byte encodingByte;

	ESearchTokenSourceType(byte encodingByte) {
		this.encodingByte = encodingByte;
	}

	/** Returns the byte identifying the type in storage keys. */
	public byte getEncodingByte() {
		return encodingByte;
	}

	/**
	 * Returns the type with the given encoding byte.
	 *
	 * @throws IllegalArgumentException
	 *             if no type has the byte
	 */
	public static ESearchTokenSourceType fromEncodingByte(byte encodingByte) {
		for (ESearchTokenSourceType type : values()) {
			if (type.encodingByte == encodingByte) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown search token source type: " + encodingByte);
	}
}
