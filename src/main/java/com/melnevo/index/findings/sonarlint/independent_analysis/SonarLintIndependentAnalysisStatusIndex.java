package com.melnevo.index.findings.sonarlint.independent_analysis;

/** SKELETON */
public class SonarLintIndependentAnalysisStatusIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public SonarLintIndependentAnalysisStatusIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
