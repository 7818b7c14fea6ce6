package com.melnevo.index.migration.v225_send_ai_reviews_to_ccp;

/** Mirrored at version 225 for migration. */
public class V225ProjectRole extends V225RoleBase<V225EProjectPermission> {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a project role with the given arguments.
	 */
	public V225ProjectRole(String readableName, String description, V225EProjectPermission... permissions) {
		// The varargs array is copied into a mutable set by the base class, so callers may pass
		// none.
		super(readableName, description, permissions);
	}

}
