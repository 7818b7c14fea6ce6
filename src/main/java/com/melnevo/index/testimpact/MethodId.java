package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Identifies a method by the uniform path of its file and a number that is unique within the file and stays the same
 * while the method moves within the file (see {@link MethodLocationOffsetMapping}). Instances should be obtained
 * from the {@link MethodIdPool}.
 */
@IndexValueClass
public final class MethodId implements Serializable, Comparable<MethodId> {

	private static final long serialVersionUID = 1L;

	private static final Comparator<MethodId> COMPARATOR = Comparator.comparing(MethodId::getUniformPath)
			.thenComparingInt(MethodId::getId);

	private final UniformPath uniformPath;

	private final int id;

	/** Constructor. */
	/* package */ MethodId(UniformPath uniformPath, int id) {
		this.uniformPath = uniformPath;
		this.id = id;
	}

	/** Returns the uniform path of the method's file. */
	public UniformPath getUniformPath() {
		return uniformPath;
	}

	/** Returns the number of the method within its file. */
	public int getId() {
		return id;
	}

	@Override
	public int compareTo(MethodId other) {
		return COMPARATOR.compare(this, other);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof MethodId methodId && id == methodId.id && uniformPath.equals(methodId.uniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, id);
	}

	@Override
	public String toString() {
		return uniformPath + "#" + id;
	}
}
