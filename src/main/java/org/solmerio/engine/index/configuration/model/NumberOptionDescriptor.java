/*
 * Describes a configuration option whose value is a number, turning the option's string into a
 * value of type T through a mapper function passed in at construction. Two constructors take the
 * mapper together with an annotated field or an explicit behaviour, while the JSON creator leaves
 * it null.
 */
package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.IConfigOptionDescriptorBehaviour;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.function.Function;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

public class NumberOptionDescriptor<T extends Number> extends ConfigOptionDescriptorBase {


	/** Mapper function to convert from string to number */
	@JsonIgnore
	private final Function<String, T> mapper;

	public NumberOptionDescriptor(ConfigExposed annotation, Field field, Function<String, T> mapper) {
		super(annotation, field);
		this.mapper = mapper;
	}

	public NumberOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour,
			Function<String, T> mapper) {
		super(name, description, false, behaviour);
		this.mapper = mapper;
	}

	@JsonCreator
	public NumberOptionDescriptor(@JsonProperty("name") String name, @JsonProperty("description") String description) {
		super(name, description);
		this.mapper = null;
	}

	@Override
	protected T parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			// With a mapper such as Integer::valueOf, "12" yields 12, while "abc" raises
			// NumberFormatException, which is rethrown with the option name; other exceptions pass
			// through unchanged.
			return mapper.apply(optionValue);
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException("Invalid number for option " + getName() + ": " + optionValue, e);
		}
	}

}
