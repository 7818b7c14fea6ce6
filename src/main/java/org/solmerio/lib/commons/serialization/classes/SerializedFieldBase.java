package org.solmerio.lib.commons.serialization.classes;

/**
 * A field of a serialized class: its name and its type code (as in the serialization stream, e.g. 'Z' for
 * boolean, 'J' for long, 'L' for objects, '[' for arrays).
 */
public abstract class SerializedFieldBase {

	/** The name of the field. */
	private String name;

	/** The type code of the field. */
	private final char typeCode;

	/** Constructor. */
	protected SerializedFieldBase(String name, char typeCode) {
		this.name = name;
		this.typeCode = typeCode;
	}

	/**
	 * Creates a field of a primitive type.
	 *
	 * @param typeCode
	 *            one of 'B', 'C', 'D', 'F', 'I', 'J', 'S', 'Z'.
	 */
	public static SerializedFieldBase createPrimitiveField(char typeCode, String name) {
		return switch (typeCode) {
			case 'Z' -> new SerializedBooleanField(name);
			case 'J' -> new SerializedLongField(name);
			case 'B', 'C', 'D', 'F', 'I', 'S' -> new PrimitiveField(name, typeCode);
			default -> throw new IllegalArgumentException("No primitive type code: " + typeCode);
		};
	}

	/** Returns the name of the field. */
	public String getName() {
		return name;
	}

	/** Sets the name of the field. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the type code of the field. */
	public char getTypeCode() {
		return typeCode;
	}

	/** Returns whether the field has a primitive type. */
	public boolean isPrimitive() {
		return typeCode != 'L' && typeCode != '[';
	}

	@Override
	public String toString() {
		return typeCode + " " + name;
	}

	/** A field of a primitive type without a class of its own. */
	private static final class PrimitiveField extends SerializedFieldBase {

		/** Constructor. */
		private PrimitiveField(String name, char typeCode) {
			super(name, typeCode);
		}
	}
}
