/*
 * Immutable records, serialized by Jackson through the @JsonProperty on each component, that carry
 * one architecture assessment to the API. They hold a component tree rooted at root, the
 * dependency policies between components with their type-level dependencies, and creation and
 * modification metadata. The nested records mirror that structure, and
 * ArchitectureAssessmentDtoConverter fills them from the index's assessment and architecture
 * objects.
 */
package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.architecture.ArchitectureConstraintInfo;
import com.melnevo.index.architecture.assessment.shared.CodeMapping;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import com.melnevo.wia.MelnevoIssueId;

import java.awt.Dimension;
import java.awt.Point;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/** Represents the result of an architecture assessment according to a specific architecture description. */
public record ArchitectureAssessmentDto(
		@JsonProperty ArchitectureComponentDto root,
		@JsonProperty List<String> orphans,
		@JsonProperty List<ArchitectureDependencyPolicyDto> policies,
		@JsonProperty boolean fileBased,
		@JsonProperty boolean legacyCodeMapping,
		@JsonProperty boolean structureOnly,
		@JsonProperty EFindingCreationType findingCreation,
		@JsonProperty List<ArchitectureConstraintInfo> constraints,
		@JsonProperty Set<String> unsupportedLanguages,
		@JsonProperty int violationCount,
		@JsonProperty ArchitectureCreationModificationDto creationModificationInfo,
		@JsonProperty String scopeIncludePattern,
		@JsonProperty String scopeExcludePattern
) {
	/**
	 * One node of the component tree. subComponents holds children of this same type, so the tree
	 * nests to any depth. typeSearchResults pairs each matched type that hit the search pattern
	 * with the include pattern that matched it, and it is empty when no search pattern was given.
	 */
	public record ArchitectureComponentDto(
			@JsonProperty String name,
			@JsonProperty Point position,
			@JsonProperty Dimension dimension,
			@JsonProperty Map<String, String> matchedTypes,
			@JsonProperty EStereotype stereotype,
			@JsonProperty List<ArchitectureComponentDto> subComponents,
			@JsonProperty OverlapsDto overlaps,
			@JsonProperty List<String> redundantIncludePatterns,
			@JsonProperty List<Integer> numberOfMatches,
			@JsonProperty @Nullable String specItemMapping,
			@JsonProperty List<MelnevoIssueId> matchedSpecItemIds,
			@JsonProperty PairList<String, String> typeSearchResults,
			@JsonProperty List<CodeMapping> codeMappings,
			@JsonProperty @Nullable String comment
	) {
		/**
		 * Holds one overlap relation in both directions: overlapsByType is overlapsByComponent
		 * with keys and values swapped, so {B -> {a.X}} becomes {a.X -> {B}}.
		 */
		public record OverlapsDto(
				@JsonProperty Map<String, Set<String>> overlapsByComponent,
				@JsonProperty Map<String, Set<String>> overlapsByType
		) {
		}
	}

	/**
	 * A policy between the components named from and to, with points passed through from the
	 * policy info unchanged. Both dependency lists hold one entry per type dependency, in the
	 * order the info gives them.
	 */
	public record ArchitectureDependencyPolicyDto(
			@JsonProperty String from,
			@JsonProperty String to,
			@JsonProperty List<Point> points,
			@JsonProperty @Nullable EPolicyType policyType,
			@JsonProperty @Nullable EAssessmentType assessmentType,
			@JsonProperty List<ArchitectureTypeDependencyDto> dependencies,
			@JsonProperty List<ArchitectureTypeDependencyDto> toleratedDependencies
	) {
		/**
		 * findingId carries the id of the violation finding recorded for this (from, to) type
		 * pair, or null when none was found.
		 */
		public record ArchitectureTypeDependencyDto(
				@JsonProperty String from,
				@JsonProperty String to,
				@JsonProperty String fromPath,
				@JsonProperty String toPath,
				@JsonProperty @Nullable String findingId
		) {

		}
	}

	/**
	 * A user is null when the info names none. The timestamps are copied from the info as given.
	 */
	public record ArchitectureCreationModificationDto(
			@JsonProperty @Nullable ArchitectureUserDto createdBy,
			@JsonProperty @Nullable Long createdAt,
			@JsonProperty @Nullable ArchitectureUserDto modifiedBy,
			@JsonProperty @Nullable Long modifiedAt
	) {

		/**
		 * username is always set. firstName and lastName are null unless the current user may view
		 * that user and the user index returns a record for it.
		 */
		public record ArchitectureUserDto(
				@JsonProperty String username,
				@JsonProperty @Nullable String firstName,
				@JsonProperty @Nullable String lastName
		) {
		}
	}

}
