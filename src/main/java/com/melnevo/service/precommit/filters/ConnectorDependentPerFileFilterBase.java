/*
 * Per-file filter base that first requires at least one usable repository connector. The
 * constructor keeps only connectors that are not source-library connectors and whose repository
 * type is not ignored by pre-commit. check reports a single file-independent error when none
 * remain; otherwise it defers to the superclass's per-file loop. Subclasses read the kept
 * connectors through getConnectorConfigs.
 */
package com.melnevo.service.precommit.filters;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.precommit.RepositoryConnectorShallowConfig;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/** A {@link IPreCommitUploadDataFilter} which depends on the current set of repository connectors. */
public abstract class ConnectorDependentPerFileFilterBase extends PerFileFilterBase {

	private final List<RepositoryConnectorShallowConfig> connectorConfigs;

	protected ConnectorDependentPerFileFilterBase(List<RepositoryConnectorShallowConfig> connectorConfigs) {
		// A connector with no known repository type maps to false via orElse and is kept.
		this.connectorConfigs =
				connectorConfigs.stream().filter(connectorConfig -> !connectorConfig.sourceLibraryConnector)
						.filter(connectorConfig -> !connectorConfig.getRepositoryType()
								.map(ERepositoryConnector::isIgnoredByPreCommit3).orElse(false)).toList();
	}

	@Override
	public List<PreCommit3ErrorDetail> check(Map<CodeUniformPath, ? extends @Nullable String> uploadData) {
		// Per-file checks are skipped entirely when no usable connector remains.
		if (connectorConfigs.isEmpty()) {
			return List.of(PreCommit3ErrorDetail.createFileIndependentError(EPrecommit3ErrorType.NO_VALID_CONNECTOR,
					"The project has no connector which accepts pre-commits.", true));
		}
		return super.check(uploadData);
	}

	protected List<RepositoryConnectorShallowConfig> getConnectorConfigs() {
		return connectorConfigs;
	}
}
