package com.melnevo.index.findings.sonarlint.analysis_step;

/** SKELETON */
public class SonarLintFindingCacheProjectIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public SonarLintFindingCacheProjectIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
