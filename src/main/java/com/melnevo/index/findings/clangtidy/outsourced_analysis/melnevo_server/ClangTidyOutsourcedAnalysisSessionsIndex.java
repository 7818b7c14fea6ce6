package com.melnevo.index.findings.clangtidy.outsourced_analysis.melnevo_server;

/** SKELETON */
public class ClangTidyOutsourcedAnalysisSessionsIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public ClangTidyOutsourcedAnalysisSessionsIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
