package com.melnevo.index.dataflow.taintpropagation.methodindex;

/** SKELETON */
public class EnrichedMethodTaintGraphIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public EnrichedMethodTaintGraphIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
