package org.solmerio.engine.persistence.store.branched;

import org.solmerio.engine.persistence.store.IStore;

/** The branching layer of a raw store in the {@link PlainCommitLayeringDataLayout}. */
public class CommitLayeringBranchingLayer extends BranchCommitInfoBasedBranchingLayerBase {

	/** The layout of the raw store. */
	private final PlainCommitLayeringDataLayout layout;

	/** Constructor. */
	public CommitLayeringBranchingLayer(IStore rawStore, PlainCommitLayeringDataLayout layout) {
		super(rawStore);
		this.layout = layout;
	}

	/** Returns the layout of the raw store. */
	public PlainCommitLayeringDataLayout getLayout() {
		return layout;
	}
}
