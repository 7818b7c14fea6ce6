package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;
import java.lang.reflect.Field;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/** Descriptor of boolean options ("true" or "false"). */
public class BooleanOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor for an option field. */
	public BooleanOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Constructor for an option with the given behaviour. */
	public BooleanOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, false, behaviour);
	}

	/**
	 * Parses "true" or "false" (ignoring case and surrounding white space).
	 *
	 * @throws ProjectConfigurationException for any other value
	 */
	public static boolean parseBoolean(String value, String optionName) throws ProjectConfigurationException {
		String trimmed = value.trim();
		if ("true".equalsIgnoreCase(trimmed)) {
			return true;
		}
		if ("false".equalsIgnoreCase(trimmed)) {
			return false;
		}
		throw new ProjectConfigurationException(
				"Invalid value '" + value + "' for boolean option '" + optionName + "'. Expected true or false.");
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return parseBoolean(optionValue, getName());
	}
}
