package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;
import java.lang.reflect.Field;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/** Descriptor of {@link NumericThresholds} options. */
public class NumericThresholdsOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor for an option field. */
	public NumericThresholdsOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Constructor for an option with the given behaviour. */
	public NumericThresholdsOptionDescriptor(String name, String description,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, false, behaviour);
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return NumericThresholds.parse(optionValue);
	}
}
