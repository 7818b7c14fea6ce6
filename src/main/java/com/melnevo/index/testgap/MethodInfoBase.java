package com.melnevo.index.testgap;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Information about a method identified by the uniform path of its file and its associated region there. */
public abstract class MethodInfoBase {

	/** The uniform path of the file of the method. */
	private final String uniformPath;

	/** The region the information is associated with. */
	private final OffsetBasedRegion associatedRegion;

	/** Constructor. */
	protected MethodInfoBase(String uniformPath, OffsetBasedRegion associatedRegion) {
		this.uniformPath = uniformPath;
		this.associatedRegion = associatedRegion;
	}

	/** Returns the uniform path of the file of the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region the information is associated with. */
	public OffsetBasedRegion getAssociatedRegion() {
		return associatedRegion;
	}
}
