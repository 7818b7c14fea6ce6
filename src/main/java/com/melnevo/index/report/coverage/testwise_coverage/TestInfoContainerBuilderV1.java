package com.melnevo.index.report.coverage.testwise_coverage;

import org.solmerio.engine.sourcecode.coverage.testwise_coverage.TestInfo;

/**
 * Reads testwise coverage reports of version 1: the coverage of a test is given as {@link TestInfo#paths paths} with
 * files (or as coverage map keyed by file path). Tests without any data ({@link TestInfo#isEmpty()}) are skipped.
 */
public class TestInfoContainerBuilderV1 extends TestInfoContainerBuilder {

	/** Constructor. */
	public TestInfoContainerBuilderV1(TestwiseCoverageInfoRetriever retriever, IReportPathResolver pathResolver) {
		super(retriever, pathResolver);
	}

	@Override
	protected boolean shouldImport(TestInfo test) {
		return !test.isEmpty();
	}

	@Override
	protected String resolveCoverageKey(String key) {
		return key;
	}
}
