package com.melnevo.index.requirements_tracing.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.EElementHistoryChangeType;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Encapsulates the changes detected between the source and the merge-base commit for a changed file that is assigned
 * to an architecture component.
 */
@IndexValueClass
public class ArchitectureComponentSpecItemDelta implements Serializable {

	/**
	 * {@link Serializable} interface
	 */
	private static final long serialVersionUID = 1L;

	// the name of the architecture
	@JsonProperty
	private final String architectureName;

	// the name of the architecture component
	@JsonProperty
	private final String componentName;

	// the uniform paths of the changed files
	@JsonProperty
	private final List<String> fileUniformPaths;

	// change types of the changed files
	@JsonProperty
	private final Set<EElementHistoryChangeType> fileChangeTypes;

	// the description of the spec item mapping
	@JsonProperty
	private final String specItemMapping;

	// the types of the specification items that are matched by the specification item mapping
	@JsonProperty
	private final Set<MelnevoIssueTypeInfo> matchedSpecItemTypeInfos;

	// the number of matched specification items
	@JsonProperty
	private final int matchedSpecItemCount;

	/**
	 * The ids of the matched specification items; the count field above is stored separately and
	 * is not derived from this set here.
	 */
	@JsonProperty
	private final Set<MelnevoIssueId> matchedSpecItemIds;

	/**
	 * Creates a new {@link ArchitectureComponentSpecItemDelta} instance.
	 */
	@JsonCreator
	public ArchitectureComponentSpecItemDelta(@JsonProperty String architectureName,
											  @JsonProperty String componentName,
											  @JsonProperty List<String> fileUniformPaths,
											  @JsonProperty Set<EElementHistoryChangeType> fileChangeTypes,
											  @JsonProperty String specItemMapping,
											  @JsonProperty Set<MelnevoIssueTypeInfo> matchedSpecItemTypeInfos,
											  @JsonProperty int matchedSpecItemCount,
											  @JsonProperty Set<MelnevoIssueId> matchedSpecItemIds) {
		// All arguments are stored as given, with no null check and no copy, so callers must not
		// mutate the passed collections afterwards.
		this.architectureName = architectureName;
		this.componentName = componentName;
		this.fileUniformPaths = fileUniformPaths;
		this.fileChangeTypes = fileChangeTypes;
		this.specItemMapping = specItemMapping;
		this.matchedSpecItemTypeInfos = matchedSpecItemTypeInfos;
		this.matchedSpecItemCount = matchedSpecItemCount;
		this.matchedSpecItemIds = matchedSpecItemIds;
	}

	/**
	 * This is the only accessor; ImpactedSpecItemsDelta.size() counts the entries of this set, so
	 * a null set makes that call throw.
	 */
	public Set<MelnevoIssueTypeInfo> getMatchedSpecItemTypeInfos() {
		return matchedSpecItemTypeInfos;
	}
}
