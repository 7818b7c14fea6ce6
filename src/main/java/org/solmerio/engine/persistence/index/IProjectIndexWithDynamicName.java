package org.solmerio.engine.persistence.index;

import org.jspecify.annotations.Nullable;

/**
 * An index stored per project under names derived from a placeholder (its {@link Index} name), so that a project may
 * have several stores of the index, e.g. one per connector.
 */
public interface IProjectIndexWithDynamicName extends IProjectIndexBase {

	/** Suffix of placeholders that is replaced by the identifier. */
	String PLACEHOLDER_SUFFIX = "placeholder";

	/** Returns the name of the store the index was opened on, if the index keeps it. */
	default @Nullable String getName() {
		return null;
	}

	/** Called with the name of the store the index is opened on; indexes that use their name keep it. */
	default void setName(String indexName) {
		// most indexes do not use their store name
	}

	/** Returns the store name for the identifier, derived from the placeholder. */
	static String createIndexName(String identifier, String placeholder) {
		return namePrefix(placeholder) + identifier;
	}

	/** Whether the store name was derived from the placeholder. */
	static boolean isIndexNameForPlaceholder(String storeName, String placeholder) {
		return storeName.startsWith(namePrefix(placeholder)) && !storeName.equals(placeholder);
	}

	/** Returns the part of the store names that the placeholder defines. */
	private static String namePrefix(String placeholder) {
		if (placeholder.endsWith(PLACEHOLDER_SUFFIX)) {
			return placeholder.substring(0, placeholder.length() - PLACEHOLDER_SUFFIX.length());
		}
		return placeholder + "-";
	}
}
