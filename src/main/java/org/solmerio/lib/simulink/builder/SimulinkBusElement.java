package org.solmerio.lib.simulink.builder;

import java.io.Serial;
import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/** An element (signal) of a bus defined in a Simulink data dictionary. */
public class SimulinkBusElement implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The name of the element. */
	private final String name;

	/** The properties of the element, e.g. DataType and Dimensions. */
	private final TreeMap<String, String> properties = new TreeMap<>();

	/** Constructor. */
	public SimulinkBusElement(String name, Map<String, String> properties) {
		this.name = name;
		this.properties.putAll(properties);
	}

	/** Returns the name of the element. */
	public String getName() {
		return name;
	}

	/** Returns the data type of the element, e.g. "double" or "Bus: OtherBus"; "double" if none is given. */
	public String getDataType() {
		return Objects.requireNonNullElse(properties.get("DataType"), "double");
	}

	/** Returns the value of a property of the element or {@code null}. */
	public @Nullable String getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	@Override
	public String toString() {
		return name + ": " + getDataType();
	}
}
