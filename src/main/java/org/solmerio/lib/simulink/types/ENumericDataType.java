package org.solmerio.lib.simulink.types;

/** The built-in numeric data types of Simulink, with the number of bits and whether they are signed. */
public enum ENumericDataType {

	/** Boolean. */
	BOOLEAN(1, false, false),

	/** Signed 8 bit integer. */
	INT8(8, true, false),

	/** Unsigned 8 bit integer. */
	UINT8(8, false, false),

	/** Signed 16 bit integer. */
	INT16(16, true, false),

	/** Unsigned 16 bit integer. */
	UINT16(16, false, false),

	/** Signed 32 bit integer. */
	INT32(32, true, false),

	/** Unsigned 32 bit integer. */
	UINT32(32, false, false),

	/** Signed 64 bit integer. */
	INT64(64, true, false),

	/** Unsigned 64 bit integer. */
	UINT64(64, false, false),

	/** Single precision floating point. */
	SINGLE(32, true, true),

	/** Double precision floating point. */
	DOUBLE(64, true, true);

	/** The number of bits. */
	private final int bits;

	/** Whether the type is signed. */
	private final boolean signed;

	/** Whether the type is a floating point type. */
	private final boolean floatingPoint;

	ENumericDataType(int bits, boolean signed, boolean floatingPoint) {
		this.bits = bits;
		this.signed = signed;
		this.floatingPoint = floatingPoint;
	}

	/** Returns the number of bits. */
	public int getBits() {
		return bits;
	}

	/** Returns whether the type is signed. */
	public boolean isSigned() {
		return signed;
	}

	/** Returns whether the type is a floating point type. */
	public boolean isFloatingPoint() {
		return floatingPoint;
	}

	/** Returns whether the type is an integer type (including boolean). */
	public boolean isInteger() {
		return !floatingPoint;
	}

	/** Returns the type name as used in Simulink, e.g. "uint8". */
	public String getSimulinkName() {
		return name().toLowerCase(java.util.Locale.ROOT);
	}

	/** Returns the integer type with the given bits and signedness; 64 bit if there is none larger. */
	public static ENumericDataType integerType(int bits, boolean signed) {
		for (ENumericDataType type : values()) {
			if (type.isInteger() && type != BOOLEAN && type.bits >= bits && type.signed == signed) {
				return type;
			}
		}
		return signed ? INT64 : UINT64;
	}
}
