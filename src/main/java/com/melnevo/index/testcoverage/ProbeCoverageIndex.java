package com.melnevo.index.testcoverage;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;

/** The probe coverage (e.g. MC/DC) of the files per coverage partition. */
@Index(name = ProbeCoverageIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = ProbeCoverageInfo.class)
public class ProbeCoverageIndex extends PartitionedCoverageIndexBase<ProbeCoverageInfo> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "probe-coverage";

	/** Constructor. */
	public ProbeCoverageIndex(IStore store) {
		super(store);
	}
}
