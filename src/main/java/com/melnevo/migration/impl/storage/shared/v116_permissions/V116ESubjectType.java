package com.melnevo.migration.impl.storage.shared.v116_permissions;

/** Types of subjects. */
public enum V116ESubjectType {

	/**
	 * Subject types are stored by name or ordinal, so keep existing constants in place and in
	 * order.
	 */
	USER,

	GROUP,

	/** Used to access all users which have a specific project assigned */
	PROJECT

}
