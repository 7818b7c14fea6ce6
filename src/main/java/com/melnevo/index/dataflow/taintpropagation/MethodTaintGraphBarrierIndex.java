package com.melnevo.index.dataflow.taintpropagation;

/** SKELETON */
public class MethodTaintGraphBarrierIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public MethodTaintGraphBarrierIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
