package com.melnevo.index.metadata.abap;

/** The ABAP language versions, as given by the one-character values of the SAP domain ABAPVRS. */
public enum EAbapLanguageVersion {

	/** Standard ABAP (Unicode). */
	STANDARD_ABAP('X', "Standard ABAP"),

	/** ABAP for key users. */
	KEY_USER_ABAP('2', "ABAP for Key Users"),

	/** Static ABAP with restricted object use (obsolete). */
	STATIC_ABAP_RESTRICTED('3', "Static ABAP with Restricted Object Use"),

	/** Standard ABAP with restricted object use (obsolete). */
	STANDARD_ABAP_RESTRICTED('4', "Standard ABAP with Restricted Object Use"),

	/** ABAP for cloud development. */
	ABAP_CLOUD('5', "ABAP Cloud"),

	/** Obsolete non-Unicode ABAP; the version field is empty. */
	OBSOLETE_ABAP(' ', "Obsolete ABAP"),

	/** A value that is not known. */
	UNKNOWN('?', "Unknown");

	/** The id of the version in the SAP system. */
	private final char id;

	/** The name shown to users. */
	private final String readableName;

	EAbapLanguageVersion(char id, String readableName) {
		this.id = id;
		this.readableName = readableName;
	}

	/** Returns the id of the version in the SAP system. */
	public char getId() {
		return id;
	}

	/** Returns the name shown to users. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the language version with the given id, or {@link #UNKNOWN}. */
	public static EAbapLanguageVersion getLanguageVersionFromId(char id) {
		char upperCaseId = Character.toUpperCase(id);
		for (EAbapLanguageVersion version : values()) {
			if (version != UNKNOWN && version.id == upperCaseId) {
				return version;
			}
		}
		return UNKNOWN;
	}
}
