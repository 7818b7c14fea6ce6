package com.melnevo.index.testgap;

import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A {@link MethodInfo} together with the location it is associated with, i.e. the file and the region under which
 * it is stored (the method including its support declarations such as annotations).
 */
@IndexValueClass(containedInBackup = true)
public class AssociatedMethodInfo extends MethodInfo {

	private static final long serialVersionUID = 1L;

	/** The location the information is associated with. */
	private final MethodLocation location;

	/** Constructor. */
	public AssociatedMethodInfo(MethodLocation location, MethodInfo methodInfo) {
		super(methodInfo);
		this.location = location;
	}

	/** Returns the location the information is associated with. */
	public MethodLocation getLocation() {
		return location;
	}

	/** Returns the uniform path of the file of the method. */
	public UniformPath getUniformPath() {
		return location.getUniformPath();
	}

	/** Returns the region the information is associated with. */
	public OffsetBasedRegion getAssociatedRegion() {
		return location.getRegion();
	}

	/** Returns the key of the method, see {@link MethodLocation#toIndexKey()}. */
	public String getKey() {
		return location.toIndexKey();
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return super.equals(other) && location.equals(((AssociatedMethodInfo) other).location);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), location);
	}

	@Override
	public String toString() {
		return location + " " + super.toString();
	}
}
