package com.melnevo.index.testgap.query;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import io.swagger.v3.oas.annotations.Parameter;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

/** Form variant of {@link LegacyTgaCoverageSourceQueryParameters}. */
public class LegacyTgaCoverageSourceFormParameters {

	/** Whether all partitions are considered. */
	@FormParam("all-partitions")
	@DefaultValue("false")
	@Parameter(description = TgaServiceDoc.ALL_PARTITIONS_PARAMETER_DOC)
	private boolean allPartitions;

	/** The partitions to consider if not all are used. */
	@FormParam("partitions")
	@Parameter(description = TgaServiceDoc.PARTITIONS_PARAMETER_DOC)
	private @Nullable List<String> partitions;

	/** The cross-annotation projects as ids, aliases or patterns. */
	@FormParam("cross-annotation-projects")
	@Parameter(description = TgaServiceDoc.CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC)
	private @Nullable List<String> crossAnnotationProjects;

	/** Resolves the parameters against the project index. */
	public TgaCoverageSourceQueryParameters toResolvedParameters(ProjectIndex projectIndex) throws StorageException {
		return resolve(projectIndex, crossAnnotationProjects, partitions, allPartitions);
	}

	/**
	 * Creates coverage source parameters whose cross-annotation projects are the primary public ids of all projects
	 * matching the given ids, aliases or patterns.
	 */
	/* package */ static TgaCoverageSourceQueryParameters resolve(ProjectIndex projectIndex,
			@Nullable List<String> crossAnnotationProjects, @Nullable List<String> partitions, boolean allPartitions)
			throws StorageException {
		Set<PublicProjectId> projectIds = new LinkedHashSet<>();
		for (String projectId : projectIndex.resolvePatterns(CollectionUtils.emptyIfNull(crossAnnotationProjects))) {
			ProjectInfo projectInfo = projectIndex.getProjectWithoutAliasResolution(projectId);
			if (projectInfo != null) {
				projectIds.add(projectInfo.getPrimaryPublicId());
			}
		}
		return new TgaCoverageSourceQueryParameters(projectIds, CollectionUtils.emptyIfNull(partitions),
				allPartitions);
	}
}
