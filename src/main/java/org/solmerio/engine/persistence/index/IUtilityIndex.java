package org.solmerio.engine.persistence.index;

/** An index that is not stored by itself, but used inside other indexes. */
public interface IUtilityIndex {
	// marker
}
