/*
 * Decides whether an indexing run gets a working git debug dumper or a no-op one. A no-op dumper
 * is returned when there is no project index, when the registry reports the rollback dump event as
 * disabled for the project and loaded options, or when a StorageException occurs while resolving
 * them. Otherwise the dumper receives the connector settings, the loaded dump option and the value
 * of a system property. Other exceptions, such as the declared RepositoryException, are not caught
 * here.
 */
package com.melnevo.index.repository.git.debug_dump.dump;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.debug.DebugDumpOption;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Factory class for the git repository debug dumper. If no project index is available, dumping is disabled, or an
 * exception occurs during creation of the dumper instance, a no-op dumper object is returned.
 */
public class GitRepositoryDebugDumperFactory {

	private static final Logger LOGGER = LogManager.getLogger();

	public static IGitRepositoryDebugDumper createDebugDumper(RepositoryConnectorBaseParameterStep connectorBaseParameterStep, GitRepositoryConnectorParameterStep gitParameterStep) throws RepositoryException {
		try {
			ProjectIndex projectIndex = gitParameterStep.getProjectIndex();
			if (projectIndex == null) {
				return new NoOpGitRepositoryDebugDumper();
			}

			ProjectInfo projectInfo = projectIndex.resolveProject(connectorBaseParameterStep.getProjectId());
			// The dump option comes from the server option index, and the same option object is
			// passed on to the dumper.
			DebugDumpOption option = DebugDumperRegistry.loadOption(gitParameterStep.getServerOptionIndex());

			// Only the rollback event is checked. When it is disabled, no dumper exists that could
			// later write a user-requested dump either.
			if (!DebugDumperRegistry.isEnabled(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK, projectInfo, option)) {
				return new NoOpGitRepositoryDebugDumper();
			}

			return new GitRepositoryDebugDumper(
					projectInfo,
					connectorBaseParameterStep.getDefaultBranchName(),
					connectorBaseParameterStep.getBranchPatternSupport(),
					gitParameterStep.getImportantBranchPatterns(),
					connectorBaseParameterStep.getStartDateOrRevision(),
					connectorBaseParameterStep.getEndDateOrRevision(),
					connectorBaseParameterStep.isBranchingEnabled(),
					option,
					MelnevoSystemProperties.GIT_KEEP_RESURRECTED_BRANCH_HISTORY.getValue()
			);
		} catch (StorageException e) {
			// A storage failure from any call in the try block is logged as an error and
			// downgraded to a no-op dumper, so indexing can continue.
			LOGGER.error("Could not create Git Repository Debug Dumper", e);
			return new NoOpGitRepositoryDebugDumper();
		}
	}
}
