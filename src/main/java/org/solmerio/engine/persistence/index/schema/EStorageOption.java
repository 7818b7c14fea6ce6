package org.solmerio.engine.persistence.index.schema;

/** Options of the store of an index. */
public enum EStorageOption {

	/** Values are compressed. */
	COMPRESSED,

	/** The store keeps a history per branch (see the branching layer). */
	BRANCHED,

	/** The index keeps the data of each commit apart, so commits can be processed independently. */
	COMMIT_ISOLATED,

	/** The data is not rolled back when commits are rolled back. */
	NO_ROLLBACK,

	/** The data is kept when a project is reanalyzed and included in backups. */
	BACKUP,

	/** The store offers the string abbreviation table of its storage system. */
	ABBREVIATE_STRINGS,

	/** Values are encrypted. */
	ENCRYPTED,

	/** The store is not stored, but provided by the code opening it. */
	VIRTUAL,

	/** The store may be mounted into other projects. */
	MOUNTABLE,

	/** The store may be mounted across projects that are analyzed at the same time (implies {@link #MOUNTABLE}). */
	CROSS_PROJECT_MOUNTABLE
}
