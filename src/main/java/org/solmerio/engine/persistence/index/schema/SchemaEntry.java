package org.solmerio.engine.persistence.index.schema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** The entry of a store in an {@link IndexSchema}: the class of its index and its storage options. */
public class SchemaEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the index class. */
	private final String indexClassName;

	/** The storage options. */
	private final EnumSet<EStorageOption> options;

	/** Creates the entry for the index class with the options of its annotation. */
	public SchemaEntry(Class<?> indexClass) {
		this(indexClass, IStorageIndex.getIndexAnnotation(indexClass));
	}

	/** Creates the entry for the index class with the options of the annotation. */
	public SchemaEntry(Class<?> indexClass, Index annotation) {
		this(indexClass, annotation.options());
	}

	/** Creates the entry for the index class with the given options ({@link EStorageOption#CROSS_PROJECT_MOUNTABLE} implies {@link EStorageOption#MOUNTABLE}). */
	public SchemaEntry(Class<?> indexClass, EStorageOption[] options) {
		this.indexClassName = indexClass.getName();
		this.options = EnumSet.noneOf(EStorageOption.class);
		this.options.addAll(Arrays.asList(options));
		if (this.options.contains(EStorageOption.CROSS_PROJECT_MOUNTABLE)) {
			this.options.add(EStorageOption.MOUNTABLE);
		}
	}

	/** Returns the name of the index class. */
	public String getIndexClass() {
		return indexClassName;
	}

	/** Loads the index class. */
	@SuppressWarnings("unchecked")
	public Class<? extends IStorageIndex> createIndexClass() {
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = SchemaEntry.class.getClassLoader();
			}
			return (Class<? extends IStorageIndex>) Class.forName(indexClassName, true, loader);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Index class of schema entry not found: " + indexClassName, e);
		}
	}

	/** Returns the storage options. */
	public UnmodifiableSet<EStorageOption> getStorageOptions() {
		return CollectionUtils.asUnmodifiable(options);
	}

	/** Whether the store uses the option. */
	public boolean usesOption(EStorageOption option) {
		return options.contains(option);
	}

	/** Whether the store keeps a history. */
	public boolean isHistorized() {
		return usesOption(EStorageOption.BRANCHED);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof SchemaEntry entry && entry.indexClassName.equals(indexClassName)
				&& entry.options.equals(options);
	}

	@Override
	public int hashCode() {
		return Objects.hash(indexClassName, options);
	}

	@Override
	public String toString() {
		return indexClassName + " " + options;
	}
}
