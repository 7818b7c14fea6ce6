package com.melnevo.index.check;

import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.ListMap;

import eu.galriro.check.framework.core.option.ICheckOption;

/**
 * Keeps the {@link CheckOptionDescriptor}s of the options of the checks (of one code scope) by check identifier. The
 * descriptors receive the values configured in the project; {@link #createOptionStore()} collects them.
 */
public class CheckOptionDescriptorRegistry {

	/** The descriptors by check identifier. */
	private final ListMap<String, CheckOptionDescriptor<?>> descriptorsByCheckIdentifier = new ListMap<>();

	/** Creates and registers the descriptor of the option of the check. */
	public <T> CheckOptionDescriptor<T> addFromOption(String checkIdentifier, ICheckOption<T> option) {
		CheckOptionDescriptor<T> descriptor = new CheckOptionDescriptor<>(option);
		descriptorsByCheckIdentifier.add(checkIdentifier, descriptor);
		return descriptor;
	}

	/** Creates a store with the current value of each option (its configured value, otherwise its default). */
	public CheckOptionStore createOptionStore() {
		CheckOptionStore store = new CheckOptionStore();
		for (Map.Entry<String, List<CheckOptionDescriptor<?>>> entry : descriptorsByCheckIdentifier.entrySet()) {
			for (CheckOptionDescriptor<?> descriptor : entry.getValue()) {
				Object value = descriptor.retrieveValue(null);
				if (value != null) {
					store.setOptionValue(entry.getKey(), descriptor.getName(), value);
				}
			}
		}
		return store;
	}
}
