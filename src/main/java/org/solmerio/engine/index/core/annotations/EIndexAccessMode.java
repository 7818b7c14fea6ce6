package org.solmerio.engine.index.core.annotations;

/**
 * Defines how an index should be accessed.
 * 
 * This is used for {@link GlobalIndexAccess} and {@link IndexAccess}.
 */
public enum EIndexAccessMode {

	/**
	 * In read only mode no changes can be made to an index but it can be read.
	 */
	READ_ONLY,

	/**
	 * In this mode changes can be made to the index and are stored
	 * automatically when the step is finished. The index can also be read, but
	 * this does not track the read keys. Therefore the keys read from the index
	 * write delta needs to be determined independently (see
	 * {@link KeyDelta#extractIndexWriteDeltaFromWriteDeltas(Set, Set)}).
	 * However, often a modifiable {@link Index} provides functionality to
	 * extract the delta.
	 *
	 * Usage of this mode is only possible in step kinds that support an index
	 * to be modified, for example, checkout and query steps do not.
	 */
	READ_WRITE,

	/**
	 * This returns a read-only instance of the index if executed as part of a
	 * backwards running commit. Otherwise returns null. It is only allowed for
	 * steps that are in the backwards running part of the commit AnalysisSteps.
	 */
	PREVIOUS_REVISION_READ_ONLY,

	/**
	 * This returns a read-only list of parent revisions in the branching if
	 * executed as part of commit AnalysisSteps. The index list provide keys
	 * including the current commit. Moreover the list is ordered based on the
	 * first parent structure. If any of the parent revisions does not contain
	 * an entry for the current key, null is added.
	 */
	ALL_PARENT_REVISIONS_READ_ONLY;

}
