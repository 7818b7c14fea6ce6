package org.solmerio.engine.index.configuration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This class collects the schema entries from the MetaIndex and the global
 * indices. Use <code>getSchema</code> to create the schema object.
 */
@SuppressWarnings("unchecked")
public class GlobalSchemaRegistry {

	/** Singleton instance. */
	private static GlobalSchemaRegistry instance = null;

	/** Registered global index entries. */
	private final Map<String, SchemaEntry> entries = new HashMap<>();

	/** Private Constructor for singleton. */
	private GlobalSchemaRegistry() {
		// The MetaIndex is registered on construction, so every schema built by this registry
		// contains it.
		registerGlobalIndex(MetaIndex.class);
	}

	/** Returns the lazily initialized instance of the registry. */
	public static synchronized GlobalSchemaRegistry getInstance() {
		if (instance == null) {
			instance = new GlobalSchemaRegistry();
		}
		return instance;
	}

	/**
	 * Adds the provided index classes to the registry. The MetaIndex is skipped
	 * as it is always registered.
	 */
	public synchronized void registerGlobalIndices(Collection<Class<? extends IGlobalIndex>> globalIndices) {
		// MetaIndex is filtered out here because the constructor already registered it.
		globalIndices.stream().filter(globalIndex -> globalIndex != MetaIndex.class)
				.forEach(this::registerGlobalIndex);
	}

	/**
	 * Adds the provided indexClass to the registry. Fails if the class has no
	 * {@link Index} annotation or if a different class is already registered
	 * under the same index name.
	 */
	private synchronized void registerGlobalIndex(Class<? extends IGlobalIndex> indexClass) {
		CCSMAssert.isTrue(indexClass.isAnnotationPresent(Index.class), "@Index annotation missing");
		Index indexAnnotation = indexClass.getAnnotation(Index.class);
		String indexName = indexAnnotation.name();
		// Registering the same class twice is a no-op, but two different classes under one index
		// name fail the assertion.
		if (entries.containsKey(indexName)) {
			CCSMAssert.isTrue(entries.get(indexName).getIndexClass().equals(indexClass.getName()),
					"Trying to register two global indices with the same name " + indexName + " ("
							+ entries.get(indexName).getIndexClass() + " and " + indexClass.getName() + ")");
			// do not add again
			return;
		}

		// Raw cast is needed to pass the class to the SchemaEntry constructor; unchecked warnings
		// are suppressed at class level.
		entries.put(indexName, new SchemaEntry((Class) indexClass, indexAnnotation));
	}

	/**
	 * Assembles the schema from the registry.
	 */
	public synchronized IndexSchema getSchema() {
		// Builds a fresh schema on every call, so later registrations show up only in schemas
		// assembled afterwards.
		IndexSchema schema = new IndexSchema();
		for (Map.Entry<String, SchemaEntry> entry : entries.entrySet()) {
			schema.updateWithSchemaEntry(entry.getKey(), entry.getValue());
		}
		return schema;
	}
}
