package com.melnevo.index.dataflow.taintpropagation.methodindex;

/** SKELETON */
public class MethodIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public MethodIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
