package com.melnevo.index.testgap;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The location of a method: the uniform path of its file and its (offset based) region in that file. Locations are
 * also stored as index keys of the form {@code <uniform path>:<start>-<end>}.
 */
@IndexValueClass(containedInBackup = true)
public class MethodLocation implements Serializable, Comparable<MethodLocation> {

	private static final long serialVersionUID = 1L;

	/** Separates the uniform path from the region in index keys. */
	private static final char KEY_SEPARATOR = ':';

	private static final Comparator<MethodLocation> COMPARATOR = Comparator.comparing(MethodLocation::getUniformPath)
			.thenComparingInt(location -> location.getRegion().getStart())
			.thenComparingInt(location -> location.getRegion().getEnd());

	/** The uniform path of the file. */
	@JsonProperty("uniformPath")
	private final UniformPath uniformPath;

	/** The region of the method in the file. */
	@JsonProperty("region")
	private final OffsetBasedRegion region;

	/** Constructor. */
	@JsonCreator
	public MethodLocation(@JsonProperty("uniformPath") UniformPath uniformPath,
			@JsonProperty("region") OffsetBasedRegion region) {
		this.uniformPath = uniformPath;
		this.region = region;
	}

	/** Parses a location from its index key (see {@link #toIndexKey()}). */
	public static MethodLocation fromIndexKey(String key) {
		int separator = key.lastIndexOf(KEY_SEPARATOR);
		int dash = key.indexOf('-', separator + 1);
		if (separator < 0 || dash < 0) {
			throw new IllegalArgumentException("Not a method key: " + key);
		}
		return new MethodLocation(UniformPath.parse(key.substring(0, separator)),
				new OffsetBasedRegion(Integer.parseInt(key.substring(separator + 1, dash)),
						Integer.parseInt(key.substring(dash + 1))));
	}

	/** Returns the index key of a method at the given path and region. */
	public static String toIndexKey(String uniformPath, OffsetBasedRegion region) {
		return uniformPath + KEY_SEPARATOR + region.getStart() + "-" + region.getEnd();
	}

	/** Returns the index key of this location. */
	public String toIndexKey() {
		return toIndexKey(uniformPath.toString(), region);
	}

	/** Returns the uniform path of the file. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the method in the file. */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	@Override
	public int compareTo(MethodLocation other) {
		return COMPARATOR.compare(this, other);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof MethodLocation location && uniformPath.equals(location.uniformPath)
				&& region.getStart() == location.region.getStart() && region.getEnd() == location.region.getEnd();
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, region.getStart(), region.getEnd());
	}

	@Override
	public String toString() {
		return toIndexKey();
	}
}
