package com.melnevo.index.testcoverage;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * The uploaded line coverage of the files per coverage partition, before it is adjusted to the code and merged into
 * the {@link LineCoverageIndex} by the {@link LineCoverageIntegrator}.
 */
@Index(name = LineCoverageTempIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = LineCoverageInfo.class)
public class LineCoverageTempIndex extends PartitionedCoverageIndexBase<LineCoverageInfo> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "line-coverage-temp";

	/** Constructor. */
	public LineCoverageTempIndex(IStore store) {
		super(store);
	}
}
