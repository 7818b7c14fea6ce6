package org.solmerio.engine.service.permissions;

import com.melnevo.core.permissions.PermissionLookup;

import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Keeps those of a list of elements for which a permission lookup grants a permission. */
public class PermissionFilter<T, P> {

	/** The permissions of the current user by element id. */
	private final PermissionLookup<P> permissionLookup;

	/** Returns the id of an element. */
	private final Function<T, String> idExtractor;

	/** The permission the elements must have. */
	private final P permission;

	/** Constructor. */
	public PermissionFilter(PermissionLookup<P> permissionLookup, Function<T, String> idExtractor, P permission) {
		this.permissionLookup = permissionLookup;
		this.idExtractor = idExtractor;
		this.permission = permission;
	}

	/** Returns the elements for which the permission is granted. */
	public List<T> filter(List<T> elements) {
		return CollectionUtils.filter(elements,
				element -> permissionLookup.getPermissions(idExtractor.apply(element)).contains(permission));
	}
}
