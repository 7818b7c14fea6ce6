package com.melnevo.core.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor for the parameters of an option.
 */
public class OptionParameterDescriptor {

	/** The ID. */
	@JsonProperty("id")
	private final String id;

	/** The name. */
	@JsonProperty("name")
	private final String name;

	/** An optional description. */
	@JsonProperty("description")
	private final String description;

	/** The parameter type. */
	@JsonProperty("type")
	private final EOptionParameterType type;

	/** IDs of the parameters this one depends on. */
	@JsonProperty("dependentOptions")
	private final String[] dependentOptions;

	/** True if this parameter should not be displayed to the user, false otherwise. */
	@JsonProperty("hidden")
	private final boolean hidden;

	/** Constructor. */
	public OptionParameterDescriptor(Field field) {
		id = getId(field);
		type = getParameterType(field);

		// Any field type other than the recognised primitives, wrappers, enums or String yields null
		// here unless it carries an explicit OptionParameterType or CustomTypeOption annotation.
		if (type == null) {
			CCSMAssert.fail("Option fields must be String (with optional annotations "
					+ "@DateOption, @PasswordOption, @HashedPasswordOption, @ScheduleOption, @MultilineOption), "
					+ "int, double, boolean, an enum, or have @OptionParameterType or @CustomTypeOption annotation: "
					+ field);
		}
		// Name, description, dependencies and visibility all come from this annotation, so a field
		// without it cannot be described.
		CCSMAssert.isTrue(field.isAnnotationPresent(OptionFieldDescription.class),
				"Option fields must be annotated with " + OptionFieldDescription.class.getSimpleName() + ": " + field);
		OptionFieldDescription annotation = field.getAnnotation(OptionFieldDescription.class);
		name = annotation.name();
		description = annotation.description();
		dependentOptions = annotation.dependentOptions();
		hidden = annotation.hidden();
	}

	/** Returns the id of the given field. */
	private static String getId(Field field) {
		CCSMAssert.isTrue(field.isAnnotationPresent(JsonProperty.class),
				"Option fields must be annotated with " + JsonProperty.class.getSimpleName() + ": " + field);
		JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
		String value = jsonProperty.value();
		// An empty JsonProperty value falls back to the Java field name, e.g. a field "timeout"
		// with a bare annotation gets id "timeout".
		if (StringUtils.isEmpty(value)) {
			return field.getName();
		}
		return value;
	}

	/** Returns the {@link EOptionParameterType} for the given field. */
	private static EOptionParameterType getParameterType(Field field) {
		// An explicit annotation wins over type detection, so it can override even a String or
		// boolean field.
		if (field.isAnnotationPresent(OptionParameterType.class)) {
			return field.getAnnotation(OptionParameterType.class).value();
		}

		Class<?> type = field.getType();

		if (type == boolean.class || type == Boolean.class) {
			return EOptionParameterType.BOOLEAN;
		}
		if (type == int.class || type == Integer.class) {
			return EOptionParameterType.INTEGER;
		}
		if (type == double.class || type == Double.class) {
			return EOptionParameterType.DOUBLE;
		}
		// An enum is read and written as the name of its constant.
		if (type.isEnum()) {
			return EOptionParameterType.STRING;
		}

		// Annotation checks run in this order, so a String field carrying several of them gets the
		// first match, e.g. Date over Password.
		if (type == String.class) {
			if (field.isAnnotationPresent(DateOption.class)) {
				return EOptionParameterType.DATE;
			}
			// Plain and hashed passwords share one parameter type; the distinction is not kept
			// here.
			if (field.isAnnotationPresent(PasswordOption.class)
					|| field.isAnnotationPresent(HashedPasswordOption.class)) {
				return EOptionParameterType.PASSWORD;
			}
			if (field.isAnnotationPresent(ScheduleOption.class)) {
				return EOptionParameterType.SCHEDULE;
			}
			if (field.isAnnotationPresent(MultilineOption.class)) {
				return EOptionParameterType.MULTILINE;
			}
			return EOptionParameterType.STRING;
		}

		// Null tells the constructor the field type is unsupported.
		return field.isAnnotationPresent(CustomTypeOption.class) ? EOptionParameterType.CUSTOM : null;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The array is handed out as is, so callers can change the descriptor's contents.
	 */
	public String[] getDependentOptions() {
		return dependentOptions;
	}

	public EOptionParameterType getType() {
		return type;
	}

	/** @see #hidden */
	public boolean isHidden() {
		return hidden;
	}
}
