package org.solmerio.lib.simulink.builder;

import java.io.Serial;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A bus type ("Simulink.Bus") defined in a Simulink data dictionary. */
public class SimulinkBus implements ISimulinkDataDictionaryEntry {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The class of bus entries. */
	public static final String ENTRY_TYPE = "Simulink.Bus";

	/** The name of the bus. */
	private final String name;

	/** The properties of the bus itself. */
	private final TreeMap<String, String> properties = new TreeMap<>();

	/** The elements of the bus in their order. */
	private final List<SimulinkBusElement> elements = new ArrayList<>();

	/** Constructor. */
	public SimulinkBus(String name, Map<String, String> properties, List<SimulinkBusElement> elements) {
		this.name = name;
		this.properties.putAll(properties);
		this.elements.addAll(elements);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getEntryType() {
		return ENTRY_TYPE;
	}

	@Override
	public @Nullable String getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	/** Returns the elements of the bus. */
	public UnmodifiableList<SimulinkBusElement> getElements() {
		return CollectionUtils.asUnmodifiable(elements);
	}

	/** Returns the element with the given name. */
	public Optional<SimulinkBusElement> getElement(String elementName) {
		return elements.stream().filter(element -> element.getName().equals(elementName)).findFirst();
	}

	@Override
	public String toString() {
		return ENTRY_TYPE + " " + name;
	}
}
