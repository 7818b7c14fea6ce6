/*
 * Chooses between a recording GitRepositoryDebugDumper and a NoOpGitRepositoryDebugDumper for a
 * connector run. The real dumper is created only when a project index exists, the project
 * resolves, and the GIT_TRIGGERED_ROLLBACK dump event is enabled for it; every other path,
 * including a StorageException, yields the no-op variant.
 */
package com.melnevo.index.repository.git.debug_dump;

import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Factory for the {@link GitRepositoryDebugDumper} that ensures that - if the
 * debug dumper is disabled via the project configuration - the
 * {@link NoOpGitRepositoryDebugDumper} is used
 */
public class GitRepositoryDebugDumperFactory {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates a Git repository debug dumper for the given
	 * `connectorBaseParameterStep` and `gitParameterStep`
	 */
	public static IGitRepositoryDebugDumper createDebugDumper(RepositoryConnectorBaseParameterStep connectorBaseParameterStep, GitRepositoryConnectorParameterStep gitParameterStep) throws RepositoryException {
		try {
			// Without a project index the project cannot be resolved, so no dumping is possible.
			ProjectIndex projectIndex = gitParameterStep.getProjectIndex();
			if (projectIndex == null) {
				return new NoOpGitRepositoryDebugDumper();
			}
			// Resolving the project may throw StorageException, handled below.
			ProjectInfo projectInfo = projectIndex.resolveProject(connectorBaseParameterStep.getProjectId());
			// Dumping is enabled per project and per event, so a disabled event costs nothing
			// beyond this check.
			if (!DebugDumperRegistry.isEnabled(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK,
					projectInfo)) {
				return new NoOpGitRepositoryDebugDumper();
			}
			// Configuration values come from both parameter steps and are later written as the
			// connector configuration dump.
			return new GitRepositoryDebugDumper(projectInfo,
					connectorBaseParameterStep.getDefaultBranchName(),
					connectorBaseParameterStep.getBranchPatternSupport(), gitParameterStep.getImportantBranchPatterns(),
					connectorBaseParameterStep.getStartDateOrRevision(), connectorBaseParameterStep.getEndDateOrRevision());
		} catch (StorageException e) {
			// A storage failure is logged and falls back to the no-op dumper instead of failing
			// the run.
			LOGGER.error("Could not create Git Repository Debug Dumper", e);
			return new NoOpGitRepositoryDebugDumper();
		}
	}
}
