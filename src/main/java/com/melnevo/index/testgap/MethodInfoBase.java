package com.melnevo.index.testgap;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Information about a method identified by the uniform path of its file and its associated region there, together with
 * the {@link AssociatedMethodInfo} of the method.
 */
public abstract class MethodInfoBase {

	/** The uniform path of the file of the method. */
	private final String uniformPath;

	/** The region the information is associated with. */
	private final OffsetBasedRegion associatedRegion;

	/** The information about the method. */
	private final AssociatedMethodInfo methodInfo;

	/** Constructor. */
	protected MethodInfoBase(String uniformPath, OffsetBasedRegion associatedRegion, AssociatedMethodInfo methodInfo) {
		this.uniformPath = uniformPath;
		this.associatedRegion = associatedRegion;
		this.methodInfo = methodInfo;
	}

	/** Returns the uniform path of the file of the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region the information is associated with. */
	public OffsetBasedRegion getAssociatedRegion() {
		return associatedRegion;
	}

	/** Returns the information about the method. */
	public AssociatedMethodInfo getMethodInfo() {
		return methodInfo;
	}
}
