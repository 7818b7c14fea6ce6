package org.solmerio.lib.commons.uniformpath;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A path relative to a {@link UniformPath}, made of (escaped) segments, which may include ".." for the parent. It is
 * turned into a uniform path by {@link UniformPath#resolve(RelativeUniformPath)}.
 */
public final class RelativeUniformPath implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The segment that refers to the parent. */
	/* package */ static final String PARENT_SEGMENT = "..";

	/** The segment that refers to the current path. */
	/* package */ static final String CURRENT_SEGMENT = ".";

	/** The segments. */
	private final List<String> segments;

	private RelativeUniformPath(List<String> segments) {
		segments.forEach(UniformPathSyntax::checkSegment);
		this.segments = List.copyOf(segments);
	}

	/** Creates the relative path of the given (escaped) segments. */
	public static RelativeUniformPath of(String... segments) {
		return of(Arrays.asList(segments));
	}

	/** Creates the relative path of the given (escaped) segments. */
	public static RelativeUniformPath of(List<String> segments) {
		return new RelativeUniformPath(segments);
	}

	/**
	 * Parses a relative path whose segments are separated by slashes.
	 *
	 * @throws IllegalArgumentException
	 *             if the path has empty segments.
	 */
	public static RelativeUniformPath parse(String path) {
		return new RelativeUniformPath(UniformPathSyntax.split(path));
	}

	/** Returns the (escaped) segments. */
	public List<String> getSegments() {
		return segments;
	}

	/** Returns this path extended by the given (escaped) segment. */
	public RelativeUniformPath addSuffix(String segment) {
		List<String> result = new ArrayList<>(segments);
		result.add(segment);
		return new RelativeUniformPath(result);
	}

	@Override
	public String toString() {
		return UniformPathSyntax.join(segments);
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof RelativeUniformPath path && segments.equals(path.segments);
	}

	@Override
	public int hashCode() {
		return segments.hashCode();
	}
}
