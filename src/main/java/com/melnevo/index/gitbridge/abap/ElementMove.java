package com.melnevo.index.gitbridge.abap;

import eu.galriro.check.framework.abap.UniqueAbapElementName;

/** An ABAP element that was moved to another package, as listed in the moved elements table of an export. */
public class ElementMove {

	private final UniqueAbapElementName element;

	/** The path of the package directory in the work tree the element now belongs to. */
	private final String newPackagePath;

	public ElementMove(UniqueAbapElementName element, String newPackagePath) {
		this.element = element;
		this.newPackagePath = newPackagePath;
	}

	/** Returns the moved element. */
	public UniqueAbapElementName getElement() {
		return element;
	}

	/** Returns the path of the package directory the element now belongs to. */
	public String getNewPackagePath() {
		return newPackagePath;
	}

	@Override
	public String toString() {
		return element + " -> " + newPackagePath;
	}
}
