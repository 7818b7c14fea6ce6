package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;
import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;

/**
 * Descriptor of options holding a set of strings, written like the other collection options (separated by commas or
 * line breaks).
 */
public class StringSetOptionDescriptor extends CollectionOptionDescriptorBase<Set<String>> {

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
	protected Set<String> convertFromList(List<String> values) {
		return new LinkedHashSet<>(values);
	}
}
