package com.melnevo.index.repository.sap.abapsystem.importer;

/** The kinds of exports of an SAP system; the suffix marks the kind in the names of archived export files. */
public enum EUpdateMode {

	/** Objects changed since the last export. */
	INCREMENT("delta"),

	/** All objects. */
	FULL("full"),

	/** All objects, fetched again after a failed import. */
	RECOVERY("recovery"),

	/** All objects, fetched for the first import into a new repository. */
	INITIAL("initial");

	private final String zipFileNameSuffix;

	EUpdateMode(String zipFileNameSuffix) {
		this.zipFileNameSuffix = zipFileNameSuffix;
	}

	/** Returns the suffix of the names of export files of this kind. */
	public String getZipFileNameSuffix() {
		return zipFileNameSuffix;
	}
}
