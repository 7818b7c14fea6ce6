package com.melnevo.index.audit.analysis.copyrightlicense;

/** SKELETON */
public class CopyrightLicenseIndex extends org.solmerio.engine.persistence.index.IndexBase implements org.solmerio.engine.persistence.index.IProjectIndex {

	public CopyrightLicenseIndex(org.solmerio.engine.persistence.store.IStore store) {
		super(store);
	}

}
