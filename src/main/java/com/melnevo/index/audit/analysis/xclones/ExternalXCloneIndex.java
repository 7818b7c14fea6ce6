package com.melnevo.index.audit.analysis.xclones;

/** SKELETON */
public class ExternalXCloneIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public ExternalXCloneIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
