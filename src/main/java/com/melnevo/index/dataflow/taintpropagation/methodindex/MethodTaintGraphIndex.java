package com.melnevo.index.dataflow.taintpropagation.methodindex;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;

/**
 * Stores the (intraprocedural) taint graphs of the procedures by their identifier, which starts with the uniform path
 * of their file.
 */
@Index(name = MethodTaintGraphIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class MethodTaintGraphIndex extends SerializationBasedValueIndexBase<MethodTaintGraph>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-taint-graphs";

	/** Constructor. */
	public MethodTaintGraphIndex(IStore store) {
		super(store);
	}
}
