package org.solmerio.lib.simulink.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Base class of all elements of a Simulink or Stateflow model: an element is described by named string parameters,
 * as they are written in the model file.
 */
public abstract class ParameterizedElement {

	/** The parameters by name, in the order they were read. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** Returns the value of the parameter or {@code null} if it is not set. */
	public @Nullable String getParameter(String name) {
		return parameters.get(name);
	}

	/** Sets the parameter; a {@code null} value removes it. */
	public void setParameter(String name, @Nullable String value) {
		if (value == null) {
			parameters.remove(name);
		} else {
			parameters.put(name, value);
		}
	}

	/** Returns the names of all parameters that are set. */
	public Set<String> getParameterNames() {
		return Collections.unmodifiableSet(parameters.keySet());
	}

	/** Returns a name that identifies the element within its model, e.g. for locations of findings. */
	public abstract String buildQualifiedName();

	@Override
	public String toString() {
		return buildQualifiedName();
	}
}
