package org.solmerio.lib.simulink.builder;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** The contents of a Simulink data dictionary file (.sldd): its entries and the dictionaries it references. */
public class SimulinkDataDictionary implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The path of the dictionary file. */
	private final String uniformPath;

	/** The entries of the dictionary. */
	private final List<ISimulinkDataDictionaryEntry> entries = new ArrayList<>();

	/** The file names of the referenced dictionaries (data sources). */
	private final List<String> referencedDataDictionaries = new ArrayList<>();

	/** Constructor. */
	public SimulinkDataDictionary(String uniformPath, List<ISimulinkDataDictionaryEntry> entries,
			List<String> referencedDataDictionaries) {
		this.uniformPath = uniformPath;
		this.entries.addAll(entries);
		this.referencedDataDictionaries.addAll(referencedDataDictionaries);
	}

	/** Returns the path of the dictionary file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the entries of the dictionary. */
	public UnmodifiableList<ISimulinkDataDictionaryEntry> getEntries() {
		return CollectionUtils.asUnmodifiable(entries);
	}

	/** Returns the entry with the given name and class, if the dictionary defines one. */
	public <T extends ISimulinkDataDictionaryEntry> Optional<T> getEntry(String name, Class<T> entryClass) {
		return entries.stream().filter(entry -> entry.getName().equals(name)).filter(entryClass::isInstance)
				.map(entryClass::cast).findFirst();
	}

	/** Returns the file names of the referenced dictionaries. */
	public UnmodifiableList<String> getReferencedDataDictionaries() {
		return CollectionUtils.asUnmodifiable(referencedDataDictionaries);
	}

	/**
	 * Builds a text representation with one line per entry, property and bus element, sorted by entry name, for
	 * showing the dictionary as text.
	 */
	public String buildLineBasedRepresentation() {
		StringBuilder builder = new StringBuilder();
		for (String reference : referencedDataDictionaries) {
			builder.append("DataSource ").append(reference).append('\n');
		}
		List<ISimulinkDataDictionaryEntry> sortedEntries = new ArrayList<>(entries);
		sortedEntries.sort(Comparator.comparing(ISimulinkDataDictionaryEntry::getName));
		for (ISimulinkDataDictionaryEntry entry : sortedEntries) {
			builder.append(entry.getEntryType()).append(' ').append(entry.getName()).append('\n');
			if (entry instanceof Entry genericEntry) {
				genericEntry.properties.forEach(
						(key, value) -> builder.append('\t').append(key).append(" = ").append(value).append('\n'));
			} else if (entry instanceof SimulinkBus bus) {
				for (SimulinkBusElement element : bus.getElements()) {
					builder.append('\t').append(element).append('\n');
				}
			}
		}
		return builder.toString();
	}

	/** An entry of any class other than a bus, described by its properties. */
	public static class Entry implements ISimulinkDataDictionaryEntry {

		@Serial
		private static final long serialVersionUID = 1L;

		/** The name of the entry. */
		private final String name;

		/** The class of the entry. */
		private final String entryType;

		/** The properties of the entry, e.g. BaseType of an alias type or Value of a parameter. */
		private final TreeMap<String, String> properties = new TreeMap<>();

		/** Constructor. */
		public Entry(String name, String entryType, Map<String, String> properties) {
			this.name = name;
			this.entryType = entryType;
			this.properties.putAll(properties);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getEntryType() {
			return entryType;
		}

		@Override
		public @Nullable String getProperty(String propertyName) {
			return properties.get(propertyName);
		}

		@Override
		public String toString() {
			return entryType + " " + name;
		}
	}
}
