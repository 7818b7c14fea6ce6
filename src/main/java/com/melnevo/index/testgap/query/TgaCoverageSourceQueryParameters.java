package com.melnevo.index.testgap.query;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.QueryParam;

/**
 * Query parameters selecting the coverage of a test gap analysis: the coverage partitions of the project (see
 * {@link LineCoverageSourceQueryParameters}) and further projects whose coverage is cross-annotated.
 */
public class TgaCoverageSourceQueryParameters extends LineCoverageSourceQueryParameters
		implements ITgaCoverageSourceParameter {

	private static final long serialVersionUID = 1L;

	/** Considers the coverage of all partitions (and no other project). */
	public static final TgaCoverageSourceQueryParameters ALL_PARTITIONS = new TgaCoverageSourceQueryParameters(
			Set.of(), List.of(), true);

	/** Considers no coverage at all. */
	public static final TgaCoverageSourceQueryParameters NO_PARTITIONS = new TgaCoverageSourceQueryParameters(
			Set.of(), List.of(), false);

	/** The projects whose coverage is cross-annotated. */
	@JsonProperty("crossAnnotationProjects")
	@QueryParam("cross-annotation-projects")
	@Parameter(description = TgaServiceDoc.CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC)
	private @Nullable Set<PublicProjectId> crossAnnotationProjects;

	/** Constructor for JAX-RS and Jackson. */
	@JsonCreator
	public TgaCoverageSourceQueryParameters() {
		// filled by JAX-RS or Jackson
	}

	/** Constructor. */
	public TgaCoverageSourceQueryParameters(Set<PublicProjectId> crossAnnotationProjects, List<String> partitions,
			boolean allPartitions) {
		super(partitions, allPartitions);
		this.crossAnnotationProjects = new HashSet<>(crossAnnotationProjects);
	}

	@Override
	public List<String> getPartitions() {
		return CollectionUtils.emptyIfNull(super.getPartitions());
	}

	@Override
	public List<String> getCrossAnnotationProjectPatterns() {
		return CollectionUtils.map(getCrossAnnotationProjectIds(), PublicProjectId::toString);
	}

	@Override
	public Set<PublicProjectId> getCrossAnnotationProjectIds() {
		return CollectionUtils.emptyIfNull(crossAnnotationProjects);
	}
}
