package com.melnevo.index.dataflow.taintpropagation.methodindex;

/** SKELETON */
public class MethodTaintGraphIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public MethodTaintGraphIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
