package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;
import java.lang.reflect.Field;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/** Descriptor of account options, whose value names a stored external account. */
public class AccountCredentialsOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor for an option field. */
	public AccountCredentialsOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		if (optionValue.isBlank()) {
			throw new ProjectConfigurationException("No account given for option '" + getName() + "'");
		}
		return new AccountCredentials(optionValue.trim());
	}
}
