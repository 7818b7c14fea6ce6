package com.melnevo.service.resource.simulink;

import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

import com.melnevo.index.resource.SimulinkModelInfoIndex;

/**
 * Resolves the name of a Simulink model or library to the uniform path of its file, for linking library blocks to
 * their libraries. If several files have the name, the first (in path order) is used.
 */
public class SimulinkModelResolver implements Function<String, @Nullable String> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The storage of the project. */
	private final ProjectStorageSystem projectStorageSystem;

	/** The commit to read. */
	private final HistoryAccessOption historyAccessOption;

	/** Constructor. */
	public SimulinkModelResolver(ProjectStorageSystem projectStorageSystem, HistoryAccessOption historyAccessOption) {
		this.projectStorageSystem = projectStorageSystem;
		this.historyAccessOption = historyAccessOption;
	}

	/** Returns the path of the model with the name, or {@code null} if there is none. */
	@Override
	public @Nullable String apply(String modelName) {
		try {
			List<String> paths = projectStorageSystem.openProjectIndex(SimulinkModelInfoIndex.class, historyAccessOption)
					.getUniformPathsForModelName(modelName);
			if (paths.isEmpty()) {
				return null;
			}
			return paths.get(0);
		} catch (StorageException e) {
			LOGGER.error("Could not resolve Simulink model " + modelName + ": " + e.getMessage(), e);
			return null;
		}
	}
}
