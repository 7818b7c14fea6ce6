package com.melnevo.migration.impl.storage.shared.v116_permissions;

/**
 * Subclass of {@link V116ProjectIdBase} which is used when we want to do public projects
 */
public class V116PublicProjectId extends V116ProjectIdBase {

	/**
	 * Kept a distinct class from the internal ID so the two kinds of project ID stay apart in
	 * storage.
	 */
	private static final long serialVersionUID = 1L;
}
