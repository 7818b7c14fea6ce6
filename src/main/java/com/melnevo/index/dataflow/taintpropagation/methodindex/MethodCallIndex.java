package com.melnevo.index.dataflow.taintpropagation.methodindex;

/** SKELETON */
public class MethodCallIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public MethodCallIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
