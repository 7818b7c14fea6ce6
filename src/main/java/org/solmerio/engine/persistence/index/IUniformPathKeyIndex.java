package org.solmerio.engine.persistence.index;

/** An index whose keys are uniform paths, with values of the given type. */
public interface IUniformPathKeyIndex<T> {
	// marker
}
