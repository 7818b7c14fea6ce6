package com.melnevo.migration.impl.storage.shared.v116_permissions;

/**
 * Subclass of ProjectId which is used for internal data. Not to be confused with {@link V116PublicProjectId}
 */
public class V116InternalProjectId extends V116ProjectIdBase {

	/**
	 * Fixed serial version so stored instances keep deserializing; change it only together with a
	 * migration.
	 */
	private static final long serialVersionUID = 1L;
}
