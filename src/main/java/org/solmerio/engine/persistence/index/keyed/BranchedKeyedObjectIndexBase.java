package org.solmerio.engine.persistence.index.keyed;

import org.solmerio.engine.persistence.store.IStore;

/**
 * A {@link KeyedObjectIndexBase} on a branched store ({@code BRANCHED} storage option): the store shows the branch
 * at the time of the history access option the index was opened with, so the versions it holds are those visible
 * on that branch. Subclasses may store ids in a compact form by overriding the id conversions.
 */
public abstract class BranchedKeyedObjectIndexBase<T> extends KeyedObjectIndexBase<T> {

	/** Constructor. */
	protected BranchedKeyedObjectIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store, describer);
	}
}
