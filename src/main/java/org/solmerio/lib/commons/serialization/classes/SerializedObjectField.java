package org.solmerio.lib.commons.serialization.classes;

/**
 * A field of an object or array type. The type is given in JVM notation, e.g. {@code Ljava/lang/String;} or
 * {@code [I}.
 */
public class SerializedObjectField extends SerializedFieldBase {

	/** The type of String fields. */
	public static final String STRING_TYPE = createJvmNotationFromPlainClassName(String.class.getName());

	/** The type of List fields. */
	public static final String LIST_TYPE = createJvmNotationFromPlainClassName(java.util.List.class.getName());

	/** The type in JVM notation. */
	private String type;

	/** Constructor. */
	public SerializedObjectField(String name, String type) {
		super(name, type.charAt(0));
		this.type = type;
	}

	/** Creates a field of type String. */
	public static SerializedObjectField createStringField(String name) {
		return new SerializedObjectField(name, STRING_TYPE);
	}

	/** Converts a class name such as {@code java.lang.String} to JVM notation ({@code Ljava/lang/String;}). */
	public static String createJvmNotationFromPlainClassName(String className) {
		return "L" + className.replace('.', '/') + ";";
	}

	/** Returns the type in JVM notation. */
	public String getType() {
		return type;
	}

	/** Replaces the class in the type (also as array element type) if the type refers to it. */
	/* package */ void renameReferencedClass(String oldName, String newName) {
		String oldType = createJvmNotationFromPlainClassName(oldName);
		String elementType = type.substring(type.lastIndexOf('[') + 1);
		if (elementType.equals(oldType)) {
			type = type.substring(0, type.lastIndexOf('[') + 1) + createJvmNotationFromPlainClassName(newName);
		}
	}

	@Override
	public String toString() {
		return type + " " + getName();
	}
}
