package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/** Descriptor of options holding a set of strings, written separated by commas or line breaks. */
public class StringSetOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor for an option field. */
	public StringSetOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, Set.class.getSimpleName());
	}

	/** Constructor for an option with the given behaviour. */
	public StringSetOptionDescriptor(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	@Override
	protected Object parseValue(String optionValue) {
		Set<String> values = Arrays.stream(optionValue.split("[,\\r\\n]+")).map(String::trim)
				.filter(value -> !value.isEmpty()).collect(Collectors.toCollection(LinkedHashSet::new));
		return values;
	}
}
