package org.solmerio.engine.persistence.index;

/**
 * An index stored per project under names derived from a placeholder (its {@link Index} name), so that a project may
 * have several stores of the index, e.g. one per connector.
 */
public interface IProjectIndexWithDynamicName extends IProjectIndexBase {

	/** Suffix of placeholders that is replaced by the identifier. */
	String PLACEHOLDER_SUFFIX = "placeholder";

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
