package com.melnevo.index.findings.sonarlint.independent_analysis;

/** SKELETON */
public class SonarLintIndependentAnalysisSessionsIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public SonarLintIndependentAnalysisSessionsIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
