/*
 * Describes an option backed by an enum-typed field and parses text into one of that enum's
 * constants.
 */
package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

public class EnumOptionDescriptor extends ConfigOptionDescriptorBase {

	/** List of enum constants */
	@JsonProperty("enumConstants")
	private List<Enum<?>> enumConstants;

	/** Constructor */
	public EnumOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, field.getType().getSimpleName());
		CCSMAssert.isTrue(Enum.class.isAssignableFrom(field.getType()), "This descriptor can only be used with enums");
		// The constants are captured once, so each parse matches against this fixed list.
		this.enumConstants = Arrays.asList((Enum[]) field.getType().getEnumConstants());
	}

	@Override
	protected Object parseValue(String optionValue) {
		for (Enum<?> option : enumConstants) {
			// Matching ignores case, so "foo" or "Foo" selects a constant named FOO. If nothing
			// matches, an IllegalArgumentException names the given text.
			if (option.name().equalsIgnoreCase(optionValue)) {
				return option;
			}
		}
		throw new IllegalArgumentException("Unknown enum: " + optionValue);
	}
}
