package com.melnevo.index.repository.tfs.client.model;

/** The kinds of change of an item in a TFVC changeset; the REST API lists them comma-separated. */
public enum ETfvcChangeType {

	/** Added. */
	ADD,

	/** Content changed. */
	EDIT,

	/** Encoding changed. */
	ENCODING,

	/** Renamed or moved. */
	RENAME,

	/** Deleted. */
	DELETE,

	/** Restored after deletion. */
	UNDELETE,

	/** Created by branching. */
	BRANCH,

	/** Changed by a merge. */
	MERGE,

	/** Locked. */
	LOCK,

	/** Rolled back. */
	ROLLBACK,

	/** Source of a rename. */
	SOURCE_RENAME,

	/** Target of a rename. */
	TARGET_RENAME,

	/** Property changed. */
	PROPERTY,

	/** Any other kind of change. */
	NONE;

	/** Returns the kind for a name of the REST API (e.g. "sourceRename"), or {@link #NONE} if unknown. */
	public static ETfvcChangeType fromApiName(String apiName) {
		String name = apiName.strip().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
		for (ETfvcChangeType type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return NONE;
	}
}
