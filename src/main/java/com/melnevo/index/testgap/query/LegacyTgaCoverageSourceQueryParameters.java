package com.melnevo.index.testgap.query;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

/**
 * The coverage source query parameters of older API versions, which name cross-annotation projects by id, alias or
 * pattern. They are resolved to {@link TgaCoverageSourceQueryParameters} against the project index.
 */
public class LegacyTgaCoverageSourceQueryParameters {

	/** Whether all partitions are considered. */
	@QueryParam("all-partitions")
	@DefaultValue("false")
	@Parameter(description = TgaServiceDoc.ALL_PARTITIONS_PARAMETER_DOC)
	private boolean allPartitions;

	/** The partitions to consider if not all are used. */
	@QueryParam("partitions")
	@Parameter(description = TgaServiceDoc.PARTITIONS_PARAMETER_DOC)
	private @Nullable List<String> partitions;

	/** The cross-annotation projects as ids, aliases or patterns. */
	@QueryParam("cross-annotation-projects")
	@Parameter(description = TgaServiceDoc.CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC)
	private @Nullable List<String> crossAnnotationProjects;

	/** Resolves the parameters against the project index. */
	public TgaCoverageSourceQueryParameters toResolvedParameters(ProjectIndex projectIndex) throws StorageException {
		return LegacyTgaCoverageSourceFormParameters.resolve(projectIndex, crossAnnotationProjects, partitions,
				allPartitions);
	}
}
