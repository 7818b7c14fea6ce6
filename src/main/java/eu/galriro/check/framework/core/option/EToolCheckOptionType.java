package eu.galriro.check.framework.core.option;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Lists all supported types of tool check options together with the Java type their values must have.
 */
public enum EToolCheckOptionType {

	/** Boolean option. */
	BOOLEAN(Boolean.class),

	/** Option holding a list of strings. */
	STRING_LIST(List.class),

	/** Single-line string option. */
	STRING(String.class),

	/** Integer option. */
	INTEGER(Integer.class),

	/** String option intended for multiline text. */
	MULTILINE_STRING(String.class),

	/** Option holding a JSON object. */
	JSON(JsonNode.class);

	private final String typeName;

	private EToolCheckOptionType(Class<?> clazz) {
		// Only the simple name is kept, so STRING and MULTILINE_STRING both report "String", and
		// STRING_LIST reports "List" with no element type.
		this.typeName = clazz.getSimpleName();
	}

	public String getTypeName() {
		return typeName;
	}

	/**
	 * Never returns MULTILINE_STRING, since any String maps to STRING.
	 */
	public static EToolCheckOptionType fromType(Object value) {
		if (value instanceof Boolean) {
			return BOOLEAN;
		} else if (value instanceof Integer) {
			return INTEGER;
		} else if (value instanceof List) {
			return STRING_LIST;
		} else if (value instanceof JsonNode) {
			return JSON;
		} else if (value instanceof String) {
			return STRING;
		}
		// A null value causes a NullPointerException here, because getClass is called on it.
		return CCSMAssert.fail("Unsupported type " + value.getClass().getSimpleName());
	}
}
