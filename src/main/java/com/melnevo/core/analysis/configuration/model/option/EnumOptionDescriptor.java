/*
 * Describes a configuration option whose field has an enum type: the constructor reads the
 * constants of the field's type, and option strings are later parsed back to one of them. It also
 * keeps a list of name and display-name pairs, serialized for the frontend, while the constants
 * themselves are left out of JSON.
 */
package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Configuration option descriptor for enumerations. */
@ExportToTypeScript
public class EnumOptionDescriptor extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** The enumeration constants. */
	@JsonIgnore
	private final List<Enum<?>> enumConstants;

	/** The enumeration constants with their display names, as sent to the frontend. */
	@JsonProperty
	private final List<EnumDisplayEntry> enumConstantsForFrontend;

	/** Constructor. */
	public EnumOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, field.getType().getSimpleName());
		// Checked before getEnumConstants is read, because that call returns null for a type that
		// is not an enum.
		CCSMAssert.isTrue(Enum.class.isAssignableFrom(field.getType()),
				"This descriptor can only be used with enums");

		// The constants keep their declaration order, and the frontend list is built in the same
		// order.
		this.enumConstants = Arrays.asList((Enum[]) field.getType().getEnumConstants());
		this.enumConstantsForFrontend = buildFrontendConstants(enumConstants);
	}

	private static List<EnumDisplayEntry> buildFrontendConstants(List<Enum<?>> constants) {
		return constants.stream()
				.map(constant -> {
					// Constants implementing IReadableNameEnum supply their own label; any other
					// constant is shown by its name.
					String readableName = constant instanceof IReadableNameEnum readableConstant
							? readableConstant.getReadableName()
							: constant.name();
					return new EnumDisplayEntry(constant.name(), readableName);
				})
				.toList();

	}

	public List<Enum<?>> getEnumConstants() {
		return enumConstants;
	}

	public List<?> getEnumConstantsForFrontend() {
		return enumConstantsForFrontend;
	}

	@Override
	protected Object parseValue(String optionValue) {
		for (Enum<?> enumConstant : enumConstants) {
			// The match ignores case, so "high" selects a constant named HIGH.
			if (enumConstant.name().equalsIgnoreCase(optionValue)) {
				return enumConstant;
			}
		}

		// Reached on a null value too, since equalsIgnoreCase(null) is false for every constant.
		throw new IllegalArgumentException("Unknown enum: " + optionValue);
	}

	@ExportToTypeScript
	record EnumDisplayEntry(@JsonProperty("name") String name,
							@JsonProperty("readableName") String readableName) implements Serializable {
		private static final long serialVersionUID = 1L;
	}

}
