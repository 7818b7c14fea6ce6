package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;

/** A location in source code: the uniform path of a file and a region of (1-based, inclusive) lines in it. */
@IndexValueClass(containedInBackup = true)
public class SourceLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The lines. */
	private final LineBasedRegion region;

	/** Constructor. */
	public SourceLocation(String uniformPath, LineBasedRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the lines. */
	public LineBasedRegion getRegion() {
		return region;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof SourceLocation location && uniformPath.equals(location.uniformPath)
				&& region.equals(location.region);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, region);
	}

	@Override
	public String toString() {
		return uniformPath + ":" + region.getStart() + "-" + region.getEnd();
	}
}
