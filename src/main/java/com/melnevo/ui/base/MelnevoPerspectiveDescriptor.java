package com.melnevo.ui.base;

import com.melnevo.core.permissions.ServicePermissions;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Wraps detail information for a given Melnevo perspective. These details are
 * used for generating corresponding tabs in the top navigation bar.
 */
public final class MelnevoPerspectiveDescriptor {

	/** Enum literal to be used in code. */
	private final String enumLiteral;

	/** Human readable display name of the perspective. */
	private String displayName;

	/** The simple (Java) / page path (HTML) / name (JS) of the perspective. */
	private final String simpleName;

	/** The corresponding page . */
	private final String page;

	/**
	 * Defines whether this perspective is generally visible for the user or not.
	 */
	private final boolean visible;

	/** Defines whether the user is able to see the perspective. */
	private final IPerspectiveVisibilityCheck visibilityCheck;

	/** Icon */
	private final String iconClass;

	/** Ctor. */
	public MelnevoPerspectiveDescriptor(String enumLiteral, String name, String simpleName, boolean visible,
			IPerspectiveVisibilityCheck visibilityCheck, String iconClass) {
		// The visibility check is stored as given and called in isUserVisible without a null test,
		// so callers must pass a non-null check.
		this.enumLiteral = enumLiteral;
		this.displayName = name;
		this.simpleName = simpleName;
		// The page name is derived once from the simple name, e.g. "dashboard" gives
		// "dashboard.html"; it does not follow later changes because simpleName is final.
		this.page = simpleName + ".html";
		this.visible = visible;
		this.visibilityCheck = visibilityCheck;
		this.iconClass = iconClass;
	}

	/** Returns the enum literal to be used in code. */
	public String getEnumLiteral() {
		return enumLiteral;
	}

	/** Returns the human readable display name of the perspective. */
	public String getDisplayName() {
		return displayName;
	}

	/** Returns the simple (Java) / page path (HTML) / name (JS) of the perspective. */
	public String getSimpleName() {
		return simpleName;
	}

	/** Sets the human readable display name of the perspective. */
	public void setDisplayName(String name) {
		// The display name is the only mutable field, so a descriptor can be renamed after
		// construction while its page and JavaScript name stay fixed.
		this.displayName = name;
	}

	/** Returns the corresponding page . */
	public String getPage() {
		return page;
	}

	/** Returns the name of the JavaScript class for the given perspective. */
	public String getJavaScriptName() {
		// The JavaScript name is the simple name itself; renaming a perspective's simple name also
		// renames its page and its script class.
		return simpleName;
	}

	/** Defines whether this perspective is generally visible for the user or not. */
	public boolean isVisible() {
		return visible;
	}

	/** Defines whether the user is able to see the perspective. */
	public boolean isUserVisible(ServicePermissions servicePermissions) throws StorageException {
		// Storage errors from the permission lookup propagate to the caller rather than being
		// treated as hidden.
		return visibilityCheck.isUserVisible(servicePermissions);
	}

	/**
	 * Check whether a given user has the rights to see the perspective in the
	 * header.
	 */
	@FunctionalInterface
	public interface IPerspectiveVisibilityCheck {

		/** @return If the user is able to see the perspective. */
		boolean isUserVisible(ServicePermissions servicePermissions) throws StorageException;
	}
}
