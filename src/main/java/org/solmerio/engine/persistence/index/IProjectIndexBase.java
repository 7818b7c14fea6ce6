package org.solmerio.engine.persistence.index;

/** Common base of the indexes stored per project. */
public interface IProjectIndexBase extends IStorageIndex {
	// marker
}
