package org.solmerio.lib.commons.uniformpath;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.CodeScopeName;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A path that identifies an element of a project: a code file or directory, an architecture component, a test, an
 * issue, .... Its string form starts with the prefix of its {@link EType} (code paths have none), followed by the
 * path segments, all separated by slashes, e.g. {@code src/Foo.java} or {@code -issues-/jira/ABC-1}. Within a
 * segment, "\" escapes a slash or backslash (see {@link #escapeSegment(String)}); the segments returned by this
 * class keep that escaping. Paths are immutable and compare by their string form.
 */
public abstract class UniformPath implements IUniformPath, Comparable<UniformPath>, Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The type of element the path points to, with the prefix that marks it in the path's string form. */
	public enum EType {

		/** Code files and directories; code paths have no prefix. */
		CODE(""),

		/** Non-code elements, e.g. binaries. */
		NON_CODE("-non-code-"),

		/** Architectures and their components. */
		ARCHITECTURE("-architectures-"),

		/** Virtual views of the code below a code scope: {@code -code-scopes-/<scope name>/<code path>}. */
		CODE_SCOPES("-code-scopes-"),

		/** Implementations of tests, i.e. the code of test cases. */
		TEST_IMPLEMENTATION("-test-implementation-"),

		/** Executions of tests, i.e. test cases with their results. */
		TEST_EXECUTION("-test-execution-"),

		/** Stored test queries. */
		TEST_QUERY("-test-query-"),

		/** Units that tests were executed in, e.g. hosts. */
		EXECUTION_UNIT("-execution-unit-"),

		/** Issues (work items) of issue trackers. */
		ISSUE_ITEM("-issues-"),

		/** Stored issue queries. */
		ISSUE_QUERY("-issue-query-"),

		/** Specification items, e.g. requirements. */
		SPEC_ITEM("-spec-item-"),

		/** Stored specification item queries. */
		SPEC_ITEM_QUERY("-spec-item-query-");

		/** The prefix marking paths of this type. */
		private final String prefix;

		EType(String prefix) {
			this.prefix = prefix;
		}

		/** Returns the prefix marking paths of this type (empty for code paths). */
		public String getPrefix() {
			return prefix;
		}

		/** Returns the root path of this type. */
		public UniformPath root() {
			return UniformPath.root(this);
		}

		/** Returns the type whose prefix is the given segment, or {@link #CODE} if there is none. */
		private static EType forFirstSegment(String segment) {
			for (EType type : values()) {
				if (type != CODE && type.prefix.equals(segment)) {
					return type;
				}
			}
			return CODE;
		}
	}

	/** The type of the path. */
	private final EType type;

	/** The (escaped) segments of the path, without the type prefix. */
	private final List<String> segments;

	/** Constructor. */
	/* package */ UniformPath(EType type, List<String> segments) {
		this.type = type;
		this.segments = List.copyOf(segments);
		segments.forEach(UniformPathSyntax::checkSegment);
	}

	/** Creates the path of the given type and segments, using the class matching the type. */
	private static UniformPath create(EType type, List<String> segments) {
		return switch (type) {
			case CODE -> segments.isEmpty() ? CodeUniformPath.ROOT : new CodeUniformPath(segments);
			case NON_CODE -> new NonCodeUniformPath(segments);
			case ARCHITECTURE -> new ArchitectureUniformPath(segments);
			default -> new TypedUniformPath(type, segments);
		};
	}

	/**
	 * Parses the string form of a uniform path. A single trailing slash is ignored.
	 *
	 * @throws IllegalArgumentException
	 *             if the string is no valid uniform path (e.g. has empty segments).
	 */
	@JsonCreator
	public static UniformPath parse(String path) {
		List<String> segments = UniformPathSyntax.split(path);
		if (segments.isEmpty()) {
			return CodeUniformPath.ROOT;
		}
		EType type = EType.forFirstSegment(segments.getFirst());
		if (type != EType.CODE) {
			segments = segments.subList(1, segments.size());
		}
		return create(type, segments);
	}

	/**
	 * Parses the path as a path of the given type; the type's prefix may be omitted.
	 *
	 * @throws IllegalArgumentException
	 *             if the string is no valid path.
	 */
	public static UniformPath parse(EType type, String path) {
		List<String> segments = UniformPathSyntax.split(path);
		if (type != EType.CODE && !segments.isEmpty() && segments.getFirst().equals(type.getPrefix())) {
			segments = segments.subList(1, segments.size());
		}
		return create(type, segments);
	}

	/** Returns whether the string is a valid uniform path. */
	public static boolean isValidPath(String path) {
		try {
			parse(path);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Returns the code path with the given (escaped) segments. */
	public static UniformPath of(String... segments) {
		return ofSegments(Arrays.asList(segments));
	}

	/** Returns the code path with the given (escaped) segments. */
	public static UniformPath ofSegments(String... segments) {
		return ofSegments(Arrays.asList(segments));
	}

	/** Returns the code path with the given (escaped) segments. */
	public static UniformPath ofSegments(List<String> segments) {
		return create(EType.CODE, segments);
	}

	/** Returns the path of the given type with the given (escaped) segments. */
	public static UniformPath ofSegments(EType type, String... segments) {
		return create(type, Arrays.asList(segments));
	}

	/** Returns the root path of the given type. */
	public static UniformPath root(EType type) {
		return create(type, List.of());
	}

	/** Returns the root of all code. */
	public static CodeUniformPath codeRoot() {
		return CodeUniformPath.ROOT;
	}

	/** Returns the root of all test executions. */
	public static UniformPath testExecutionRoot() {
		return root(EType.TEST_EXECUTION);
	}

	/** Escapes slashes and backslashes, so that the string can be used as a single segment. */
	public static String escapeSegment(String segment) {
		return UniformPathSyntax.escape(segment);
	}

	@Override
	public EType getType() {
		return type;
	}

	/** Returns the (escaped) segments of the path, without the type prefix. */
	public List<String> getPathSegments() {
		return segments;
	}

	/** Returns the (escaped) segments of the path without the type prefix, joined by slashes. */
	public String getPathSegmentsString() {
		return UniformPathSyntax.join(segments);
	}

	/**
	 * Returns the last segment of the path.
	 *
	 * @throws IllegalStateException
	 *             for a root path.
	 */
	public String getLastSegment() {
		checkNotRoot();
		return segments.getLast();
	}

	/** Returns whether this is the root path of its type. */
	public boolean isRoot() {
		return segments.isEmpty();
	}

	/**
	 * Returns the parent path.
	 *
	 * @throws IllegalStateException
	 *             for a root path.
	 */
	public UniformPath getParent() {
		checkNotRoot();
		return create(type, segments.subList(0, segments.size() - 1));
	}

	private void checkNotRoot() {
		if (isRoot()) {
			throw new IllegalStateException("The root path " + this + " has no segments");
		}
	}

	/**
	 * Returns the path of the given relative path resolved against this one, where ".." segments go to the parent.
	 *
	 * @throws IllegalArgumentException
	 *             if the relative path leaves the root.
	 */
	public UniformPath resolve(RelativeUniformPath relativePath) {
		List<String> result = new ArrayList<>(segments);
		for (String segment : relativePath.getSegments()) {
			if (RelativeUniformPath.PARENT_SEGMENT.equals(segment)) {
				if (result.isEmpty()) {
					throw new IllegalArgumentException("Cannot resolve " + relativePath + " against " + this);
				}
				result.removeLast();
			} else if (!RelativeUniformPath.CURRENT_SEGMENT.equals(segment)) {
				result.add(segment);
			}
		}
		return create(type, result);
	}

	/** Returns the path of the given relative path (with slashes between its segments) resolved against this one. */
	public UniformPath resolve(String relativePath) {
		return resolve(RelativeUniformPath.parse(relativePath));
	}

	/**
	 * Returns the part of the path after the first occurrence of the given segment.
	 *
	 * @throws IllegalArgumentException
	 *             if the path does not contain the segment.
	 */
	public RelativeUniformPath getSubPathAfter(String segment) {
		int index = segments.indexOf(segment);
		if (index < 0) {
			throw new IllegalArgumentException("Path " + this + " does not contain the segment " + segment);
		}
		return RelativeUniformPath.of(segments.subList(index + 1, segments.size()));
	}

	/** Returns whether the given path is this path or lies below it. */
	public boolean hasDescendant(UniformPath other) {
		return type == other.type && other.segments.size() >= segments.size()
				&& other.segments.subList(0, segments.size()).equals(segments);
	}

	/** Returns whether this path is the given path or lies below it. */
	public boolean hasAncestor(UniformPath other) {
		return other.hasDescendant(this);
	}

	/** Returns whether this is a code path. */
	public boolean isCodePath() {
		return type == EType.CODE;
	}

	/** Returns whether this is a non-code path. */
	public boolean isNonCodePath() {
		return type == EType.NON_CODE;
	}

	/** Returns whether this is an architecture path. */
	public boolean isArchitecturePath() {
		return type == EType.ARCHITECTURE;
	}

	/** Returns whether this is a test execution path. */
	public boolean isTestExecutionPath() {
		return type == EType.TEST_EXECUTION;
	}

	/** Returns whether this is an issue query path. */
	public boolean isIssueQueryPath() {
		return type == EType.ISSUE_QUERY;
	}

	/** Returns whether this is a path below a code scope ({@code -code-scopes-/<scope name>/...}). */
	public boolean isCodeScopesPath() {
		return type == EType.CODE_SCOPES && !segments.isEmpty();
	}

	/** Returns the code scope this path lies below, if it is a {@link #isCodeScopesPath() code scopes path}. */
	public Optional<CodeScopeName> getCodeScope() {
		if (!isCodeScopesPath()) {
			return Optional.empty();
		}
		return Optional.of(new CodeScopeName(segments.getFirst()));
	}

	/** Returns the code path this path is a view of, which is this path itself unless it is a virtual path. */
	public UniformPath resolveToCodePath() {
		return this;
	}

	/**
	 * Returns the string form of the path. To be used where the path is handed to code that still works with uniform
	 * paths as strings.
	 */
	public String toStringAsMigrationFrontier() {
		return toString();
	}

	/** Returns the string form of the path, which {@link #parse(String)} reads back. */
	@JsonValue
	@Override
	public String toString() {
		if (type == EType.CODE) {
			return getPathSegmentsString();
		}
		if (isRoot()) {
			return type.getPrefix();
		}
		return type.getPrefix() + UniformPathSyntax.SEPARATOR + getPathSegmentsString();
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof UniformPath path && type == path.type && segments.equals(path.segments);
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + segments.hashCode();
	}

	@Override
	public int compareTo(UniformPath other) {
		return toString().compareTo(other.toString());
	}

	/** A path of a type without a class of its own. */
	private static final class TypedUniformPath extends UniformPath {

		@Serial
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		private TypedUniformPath(EType type, List<String> segments) {
			super(type, segments);
		}
	}
}
