package com.melnevo.index.findings.cross_file_analysis;

/** SKELETON */
public class CrossFileAnalysisFindingsIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public CrossFileAnalysisFindingsIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
