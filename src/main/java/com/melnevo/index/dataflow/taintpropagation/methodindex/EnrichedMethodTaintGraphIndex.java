package com.melnevo.index.dataflow.taintpropagation.methodindex;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.EnrichedMethodTaintGraph;

/**
 * Stores the interprocedural summaries of the procedures (their taint graphs enriched by those of their callees) by
 * their identifier.
 */
@Index(name = EnrichedMethodTaintGraphIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class EnrichedMethodTaintGraphIndex extends SerializationBasedValueIndexBase<EnrichedMethodTaintGraph>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "enriched-method-taint-graphs";

	/** Constructor. */
	public EnrichedMethodTaintGraphIndex(IStore store) {
		super(store);
	}
}
