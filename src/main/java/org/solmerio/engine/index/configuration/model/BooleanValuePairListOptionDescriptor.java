/*
 * Describes a pair-list option whose pairs hold a string and a Boolean. It plugs into the
 * pair-list base by giving Boolean as the value class when bound to a field, and by parsing the
 * second element of each pair with the boolean option's parser.
 */
package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.PairListOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.BooleanOptionDescriptor;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/**
 * Config option descriptor for pairs of values with a string and a boolean value.
 */
public class BooleanValuePairListOptionDescriptor
		extends PairListOptionDescriptorBase<Boolean> {

	/**
	 * Constructor
	 */
	public BooleanValuePairListOptionDescriptor(ConfigExposed annotation, Field field) {
		// Boolean.class tells the base the class of each pair's second element.
		super(annotation, field, Boolean.class);
	}

	/**
	 * Constructor used for JSON deserialization.
	 */
	@JsonCreator
	public BooleanValuePairListOptionDescriptor(@JsonProperty("name") String name,
			@JsonProperty("description") String description) {
		// This path binds no field and passes no value class.
		super(name, description);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Boolean parseSecond(String value) throws ProjectConfigurationException {
		// Reuses the shared boolean parsing and passes this option's name along with the raw text.
		return BooleanOptionDescriptor.parseBoolean(value, getName());
	}
}
