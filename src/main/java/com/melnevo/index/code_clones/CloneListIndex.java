package com.melnevo.index.code_clones;

/** SKELETON */
public class CloneListIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public CloneListIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
