package com.melnevo.migration.impl.storage.shared.v116_permissions;

import java.io.Serializable;

/**
 * Base class for Melnevo Project identifications, holding the project ID.
 */
public abstract class V116ProjectIdBase implements Serializable {
	
	/**
	 * Subclasses each declare their own serial version; this one covers the base field shared by
	 * both.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The only stored state; both project ID subclasses add no fields of their own.
	 */
	private String projectId;

}
