/*
 * Describes one option field, found by reflection, for display. The constructor reads the field's
 * name, picks a parameter type from the field's Java type and marker annotations, and then reads
 * the description and dependent option names from the field's OptionFieldDescription annotation.
 * It asserts that a type was found and that the annotation is present.
 */
package org.solmerio.engine.index.option;

import com.melnevo.core.option.DateOption;
import com.melnevo.core.option.CustomTypeOption;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.Option;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

import com.melnevo.core.option.OptionFieldDescription;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes the parameters of an {@link OptionDescriptor}.
 */
@ExportToTypeScript
public class OptionParameterDescriptor {

	/** Parameter name */
	@JsonProperty("name")
	private final String name;

	/** Parameter description */
	@JsonProperty("description")
	private final String description;

	/** The type of this parameter */
	@JsonProperty("type")
	private final EOptionParameterType type;

	/** The option parameter names this parameter depends on. */
	@JsonProperty("dependentOptions")
	private final String[] dependentOptions;

	/**
	 * Creates parameter descriptor for the given option field.
	 */
	OptionParameterDescriptor(Field field) {
		name = field.getName();
		// A null result means the field's type is unsupported, which the assertion below reports.
		type = getParameterType(field);
		if (type == null) {
			CCSMAssert.fail(
					"Fields in options must be String, int, long (only if ADateOption), double, or boolean: " + field);
		}
		// The annotation is read right after this check, and getAnnotation yields null when it is
		// absent.
		CCSMAssert.isTrue(field.isAnnotationPresent(OptionFieldDescription.class),
				"Option fields must be annotated with " + OptionFieldDescription.class.getSimpleName() + ": " + field);

		OptionFieldDescription annotation = field.getAnnotation(OptionFieldDescription.class);
		description = annotation.description();
		dependentOptions = annotation.dependentOptions();
	}

	/** Returns the type of the given field */
	private static EOptionParameterType getParameterType(Field field) {
		Class<?> type = field.getType();
		if (type == boolean.class) {
			return EOptionParameterType.BOOLEAN;
		} else if (type == int.class) {
			return EOptionParameterType.INTEGER;
		} else if (type == long.class && field.isAnnotationPresent(DateOption.class)) {
			return EOptionParameterType.DATE;
		} else if (type == double.class) {
			return EOptionParameterType.DOUBLE;
		} else if (type == String.class) {
			// The annotation checks run in a fixed order, so a String field marked with both
			// PasswordOption and MultilineOption becomes PASSWORD. A String with none of these
			// markers becomes plain STRING.
			if (field.isAnnotationPresent(PasswordOption.class)) {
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
		// Any other type, such as float or a List, becomes CUSTOM only when the field carries
		// CustomTypeOption; otherwise the result is null.
		return field.isAnnotationPresent(CustomTypeOption.class) ? EOptionParameterType.CUSTOM : null;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String[] getDependentOptions() {
		return dependentOptions;
	}

	public EOptionParameterType getType() {
		return type;
	}

}
