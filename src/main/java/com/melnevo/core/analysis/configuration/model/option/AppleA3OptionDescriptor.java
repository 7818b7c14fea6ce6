package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;
import java.lang.reflect.Field;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/** Descriptor of options holding an {@link AppleA3Option}, given by the name of the server option. */
public class AppleA3OptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor for an option field. */
	public AppleA3OptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return new AppleA3Option(optionValue.trim());
	}
}
