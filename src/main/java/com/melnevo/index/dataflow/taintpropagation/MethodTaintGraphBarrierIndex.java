package com.melnevo.index.dataflow.taintpropagation;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Marks the procedures whose taint graphs the {@link MethodTaintGraphGenerationAnalysisRunner} changed (storing the
 * hash of the new graph by method identifier). Its delta starts the {@link TaintAnalysisRunner}, which so runs only
 * after the graphs it reads are complete.
 */
@Index(name = MethodTaintGraphBarrierIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class MethodTaintGraphBarrierIndex extends SerializationBasedValueIndexBase<Integer> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-taint-graph-barrier";

	/** Constructor. */
	public MethodTaintGraphBarrierIndex(IStore store) {
		super(store);
	}
}
