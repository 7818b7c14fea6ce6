package com.melnevo.index.audit.analysis.redundantliterals;

/** SKELETON */
public class RedundantLiteralIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public RedundantLiteralIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
