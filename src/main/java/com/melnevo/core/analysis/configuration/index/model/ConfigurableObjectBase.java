package com.melnevo.core.analysis.configuration.index.model;

import java.io.Serial;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base class of the stored configuration objects that hold option values by option name.
 */
public abstract class ConfigurableObjectBase implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The option values by option name, in the order of {@link #reorderOptions(List)} (else insertion order). */
	@JsonProperty("options")
	private final Map<String, String> options = new LinkedHashMap<>();

	/** Constructor. */
	protected ConfigurableObjectBase() {
		// no options yet
	}

	/** Copy constructor; copies the option values of the given object, if any. */
	protected ConfigurableObjectBase(@Nullable ConfigurableObjectBase source) {
		if (source != null) {
			options.putAll(source.options);
		}
	}

	/** Returns the value of the given option, or null if it is not set. */
	public @Nullable String getOptionValue(String optionName) {
		return options.get(optionName);
	}

	/** Sets the value of the given option (null removes it). */
	public void setOptionValue(String optionName, @Nullable String value) {
		if (value == null) {
			options.remove(optionName);
		} else {
			options.put(optionName, value);
		}
	}

	/** Removes the value of the given option, if set. */
	public void removeOption(String optionName) {
		options.remove(optionName);
	}

	/** Removes the values of the given options, if set. */
	public void removeOptions(Collection<String> optionNames) {
		optionNames.forEach(options::remove);
	}

	/**
	 * Orders the option values: first the options with the given names in the given order, then the remaining
	 * options in their current order.
	 */
	protected void reorderOptions(List<String> optionNameOrder) {
		Map<String, String> reordered = new LinkedHashMap<>();
		for (String optionName : optionNameOrder) {
			String value = options.get(optionName);
			if (value != null) {
				reordered.put(optionName, value);
			}
		}
		reordered.putAll(options);
		options.clear();
		options.putAll(reordered);
	}

	/** Returns the names of the options that are set. */
	public Set<String> getOptionNames() {
		return Collections.unmodifiableSet(options.keySet());
	}

	/** Returns the option values by option name; changes to the map change the options. */
	public Map<String, String> getOptions() {
		return options;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && getClass() == other.getClass()
				&& options.equals(((ConfigurableObjectBase) other).options);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), options);
	}
}
