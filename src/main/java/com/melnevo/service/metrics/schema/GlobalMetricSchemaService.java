package com.melnevo.service.metrics.schema;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.user.User;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Metric schemas that do not belong to one project but to a set of analysis profiles: the schema a project would have
 * whose code scopes use these profiles.
 */
public final class GlobalMetricSchemaService {

	private GlobalMetricSchemaService() {
		// utility class
	}

	/**
	 * Returns, for each of the given paths (in order), the metric schema (public and hidden metrics) of the type of the
	 * path that a project using all the given analysis profiles has. Like the findings schema of a profile, it is
	 * taken from throwaway projects in an in-memory storage, one created from each profile, whose schemas are merged:
	 * a metric keeps the entry of the first profile that has it. Without profiles, all schemas are empty.
	 */
	public static List<MetricDirectorySchema> getMergedMetricDirectorySchemas(GlobalStorageSystem globalStorageSystem,
			@Nullable User user, List<AnalysisProfile> profiles, List<? extends UniformPath> paths)
			throws StorageException {
		List<MetricDirectorySchema> schemas = new ArrayList<>();
		paths.forEach(path -> schemas.add(new MetricDirectorySchema()));
		for (AnalysisProfile profile : profiles) {
			ProjectStorageSystem dummyProjectStorageSystem;
			try {
				IndexLayer dummyIndexLayer = ProjectValidationUtils.createDummyProject(List.of(profile), null,
						globalStorageSystem, false);
				dummyProjectStorageSystem = ProjectValidationUtils.getDummyProjectPartition(dummyIndexLayer);
			} catch (TriggerCompilationException | ProjectConfigurationException e) {
				throw new InternalServerErrorException(
						"Could not create a dummy project to determine the metric schema.", e);
			}
			for (int i = 0; i < paths.size(); i++) {
				MetricDirectorySchema schema = Objects.requireNonNullElse(MetricRetrievalStrategyFactory
						.getStrategy(paths.get(i), dummyProjectStorageSystem, globalStorageSystem, user)
						.getMetricDirectorySchema(), MetricDirectorySchema.EMPTY);
				MetricDirectorySchema merged = schemas.get(i);
				for (MetricDirectorySchemaEntry entry : schema.getAllEntries()) {
					if (merged.getValuePosition(entry.getName())
							== MetricDirectorySchema.NOT_AVAILABLE_VALUE_POSITION) {
						merged.addEntry(entry);
					}
				}
			}
		}
		return schemas;
	}
}
