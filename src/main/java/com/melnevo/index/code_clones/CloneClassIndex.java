package com.melnevo.index.code_clones;

/** SKELETON */
public class CloneClassIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public CloneClassIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
