package com.melnevo.index.issue_reference;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * A code reference text, i.e. a place in the code that is referenced with a reference text (e.g. REQ-0815) in a comment
 * or unit test.
 * <p>
 * There are a few things special about this class:
 * <ul>
 * <li>{@link #referencedShallowEntity} is the language element the reference belongs to.</li>
 * <li>{@link #commentLineNumber} is the line of the code reference in the comment.</li>
 * <li>{@link #commentOffsetWithRegion} contains the information where in the code the potential comment with the
 * reference ID is located. It is a combination of the offset of the comment in the file AND the region of the
 * reference ID in the comment.</li>
 * </ul>
 */
@IndexValueClass
public final class SpecItemCodeReference extends SpecItemReferenceBase
		implements Comparable<SpecItemCodeReference> {

	private static final long serialVersionUID = 1L;

	/**
	 * Never null in practice, because compareTo compares it with no null handling.
	 */
	@JsonProperty
	private final ReferencedShallowEntity referencedShallowEntity;

	@JsonProperty
	private final @Nullable ReferencedShallowEntity referencedNonPreprocessedShallowEntity;

	/**
	 * Null when the reference does not come from a comment; equality, hashing and ordering all
	 * allow it to be null.
	 */
	@JsonProperty
	private final @Nullable Pair<Integer, OffsetBasedRegion> commentOffsetWithRegion;

	@JsonProperty
	private final int commentLineNumber;

	@JsonProperty
	private final @Nullable String testImplementationUniformPath;

	@JsonCreator
	public SpecItemCodeReference(@JsonProperty String uniformPath,
			@JsonProperty ReferencedShallowEntity referencedShallowEntity,
			@JsonProperty @Nullable ReferencedShallowEntity referencedNonPreprocessedShallowEntity,
			@JsonProperty @Nullable Pair<Integer, OffsetBasedRegion> commentOffsetWithRegion,
			@JsonProperty int commentLineNumber, @JsonProperty @Nullable String testImplementationUniformPath) {
		super(uniformPath);
		this.referencedShallowEntity = referencedShallowEntity;
		this.referencedNonPreprocessedShallowEntity = referencedNonPreprocessedShallowEntity;
		this.commentOffsetWithRegion = commentOffsetWithRegion;
		this.commentLineNumber = commentLineNumber;
		this.testImplementationUniformPath = testImplementationUniformPath;
	}

	/** Convenience constructor for test */
	@VisibleForTesting
	public SpecItemCodeReference(String uniformPath, ReferencedShallowEntity shallowEntity,
			String testImplementationUniformPath) {
		// Uses the same entity as both the preprocessed and non-preprocessed entity, with a zero
		// comment offset, region and line.
		this(uniformPath, shallowEntity, shallowEntity, new Pair<>(0, new OffsetBasedRegion(0, 0)), 0,
				testImplementationUniformPath);
	}

	public ReferencedShallowEntity getReferencedShallowEntity() {
		return referencedShallowEntity;
	}

	/**
	 * May be {@code null}.
	 */
	public @Nullable ReferencedShallowEntity getReferencedNonPreprocessedShallowEntity() {
		return referencedNonPreprocessedShallowEntity;
	}

	/**
	 * The offset of the comment in the file and the region within the comment of the reference text (e.g. REQ-0815).
	 * <b>Important</b>, this can be null.
	 */
	public @Nullable Pair<Integer, OffsetBasedRegion> getCommentOffsetWithRegion() {
		return commentOffsetWithRegion;
	}

	/**
	 * The line number of the comment that contains the reference text.
	 */
	public int getCommentLineNumber() {
		return commentLineNumber;
	}

	@Override
	public boolean isTestReference() {
		// Both null and the empty string count as having no test implementation.
		return !StringUtils.isEmpty(testImplementationUniformPath);
	}

	/**
	 * Uniform path where the test is located that is referenced by this comment.
	 */
	public @Nullable String getTestImplementationUniformPath() {
		return testImplementationUniformPath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		SpecItemCodeReference that = (SpecItemCodeReference) o;
		// Equality ignores the non-preprocessed entity and the test path while compareTo does not,
		// so two equal objects may still compare as unequal in sorted collections.
		return commentLineNumber == that.commentLineNumber && Objects.equals(uniformPath, that.uniformPath)
				&& Objects.equals(referencedShallowEntity, that.referencedShallowEntity)
				&& Objects.equals(commentOffsetWithRegion, that.commentOffsetWithRegion);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, referencedShallowEntity, commentOffsetWithRegion, commentLineNumber);
	}

	@Override
	public int compareTo(SpecItemCodeReference other) {
		// Nullable keys sort nulls first; the comment position pair must itself be comparable for
		// the natural order to work.
		return Comparator.comparing(SpecItemCodeReference::getUniformPath).thenComparing(
						SpecItemCodeReference::getReferencedShallowEntity)
				.thenComparing(SpecItemCodeReference::getReferencedNonPreprocessedShallowEntity,
						Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(
						SpecItemCodeReference::getCommentOffsetWithRegion,
						Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(
						SpecItemCodeReference::getCommentLineNumber).
				thenComparing(SpecItemCodeReference::getTestImplementationUniformPath,
						Comparator.nullsFirst(Comparator.naturalOrder())).compare(this, other);
	}

	/**
	 * Reference to a {@link ShallowEntity}
	 */
	@IndexValueClass
	public static class ReferencedShallowEntity implements Serializable, Comparable<ReferencedShallowEntity> {

		private static final long serialVersionUID = 1L;

		@JsonProperty
		private final @Nullable String name;

		@JsonProperty
		private final String subtype;

		@JsonProperty
		private final List<String> startTokenTexts;

		@JsonProperty
		private final int startOffset;

		@JsonProperty
		private final int endOffset;

		@JsonProperty
		private final int startLine;

		@JsonProperty
		private final int endLine;

		@JsonCreator
		public ReferencedShallowEntity(@JsonProperty @Nullable String name, @JsonProperty String subtype,
				@JsonProperty List<String> startTokenTexts, @JsonProperty int startOffset,
				@JsonProperty int endOffset, @JsonProperty int startLine, @JsonProperty int endLine) {
			Preconditions.checkNotNull(subtype);
			Preconditions.checkNotNull(startTokenTexts);
			this.name = name;
			this.subtype = subtype;
			this.startTokenTexts = startTokenTexts;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
			this.startLine = startLine;
			this.endLine = endLine;
		}

		@VisibleForTesting
		public ReferencedShallowEntity(String name) {
			// Fills the required fields with empty values so that the null checks pass.
			this(name, "", Collections.emptyList(), 0, 0, 0, 0);
		}

		public static ReferencedShallowEntity fromShallowEntity(ShallowEntity entity) {
			// The subtype is capitalized and only the entity's own start tokens are kept as text.
			return new ReferencedShallowEntity(entity.getName(),
					StringUtils.capitalize(entity.getSubtype()),
					entity.ownStartTokens().stream().map(IToken::getText).collect(Collectors.toList()),
					entity.getStartOffset(), entity.getEndOffset(), entity.getStartLine(),
					entity.getEndLine());
		}

		public @Nullable String getName() {
			return name;
		}

		public String getSubtype() {
			return subtype;
		}

		public int getStartOffset() {
			return startOffset;
		}

		public int getEndOffset() {
			return endOffset;
		}

		public int getStartLine() {
			return startLine;
		}

		public int getEndLine() {
			return endLine;
		}

		public List<String> getStartTokenTexts() {
			return startTokenTexts;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			ReferencedShallowEntity that = (ReferencedShallowEntity) o;
			// Equality covers every field, but compareTo looks only at name, subtype and offsets,
			// so entities that differ only in lines or token texts compare as equal.
			return startOffset == that.startOffset && endOffset == that.endOffset && startLine == that.startLine
					&& endLine == that.endLine && Objects.equals(name, that.name) && Objects.equals(subtype,
					that.subtype) && Objects.equals(startTokenTexts, that.startTokenTexts);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, subtype, startTokenTexts, startOffset, endOffset, startLine, endLine);
		}

		@Override
		public int compareTo(ReferencedShallowEntity other) {
			// A null name sorts before any named entity.
			return Comparator.comparing(
							ReferencedShallowEntity::getName, Comparator.nullsFirst(Comparator.naturalOrder()))
					.thenComparing(ReferencedShallowEntity::getSubtype).thenComparing(
							ReferencedShallowEntity::getStartOffset).thenComparing(
							ReferencedShallowEntity::getEndOffset)
					.compare(this, other);
		}
	}

}
