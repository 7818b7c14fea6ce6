package org.solmerio.engine.index.core.trigger;

/**
 * The index types as used by the scheduler for triggers.
 * 
 */
public enum EStorageAccessAttribute {

	/** Read-only index. */
	READ_ONLY_INDEX,

	/** Read only on previous revision only. */
	READ_ONLY_PREVIOUS_INDEX,

	/** Read only on all parents' previous revisions. */
	READ_ONLY_ALL_PARENT_INDEXES,

	/** Read-write index. */
	READ_WRITE_INDEX,

	/** Read-write index whose writes create no delta for downstream triggers. */
	READ_WRITE_INDEX_NO_DELTA,

	/** Read-only index on all branching layers */
	BRANCHING_LAYER_ACCESS,

	/**
	 * An update-on-commit delta index. In this case, the regression and invalid
	 * deltas are implicitly added.
	 */
	DELTA_SOURCE,

	/** Read only access to the global store. */
	READ_ONLY_GLOBAL_STORE,

	/** Read write access to the global store. */
	READ_WRITE_GLOBAL_STORE
}
