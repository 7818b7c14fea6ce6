package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/** Descriptor of options whose value is a JSON document. */
public class JsonOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Reads the option values; a mapper is thread-safe once configured. */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/** Constructor for an option with the given behaviour. */
	public JsonOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, true, behaviour);
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			return OBJECT_MAPPER.readTree(optionValue);
		} catch (JsonProcessingException e) {
			throw new ProjectConfigurationException(
					"Invalid JSON for option '" + getName() + "': " + e.getOriginalMessage(), e);
		}
	}
}
