package com.melnevo.index.findings.sonarlint.independent_analysis;

/** SKELETON */
public class SonarLintIndependentAnalysisContextIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public SonarLintIndependentAnalysisContextIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
