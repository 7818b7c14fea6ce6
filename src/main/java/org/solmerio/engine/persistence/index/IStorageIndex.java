package org.solmerio.engine.persistence.index;

/** An index: a typed view of a store, created by a storage system from its class and an {@link Index} annotation. */
public interface IStorageIndex {

	/** Returns the {@link Index} annotation of the index class or one of its superclasses. */
	static Index getIndexAnnotation(Class<?> indexClass) {
		Index annotation = indexClass.getAnnotation(Index.class);
		if (annotation == null) {
			throw new IllegalArgumentException("Index class " + indexClass.getName() + " has no @Index annotation");
		}
		return annotation;
	}
}
