/*
 * Reports a NO_VALID_CONNECTOR error for a file whose path is included by no connector. The
 * content is never read, so deleted files with null content are checked by path as well.
 */
package com.melnevo.service.precommit.filters;

import com.melnevo.index.precommit.RepositoryConnectorShallowConfig;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;

/** {@link IPreCommitUploadDataFilter} dropping files that no connector includes by its path patterns. */
public class PathIncludesExcludesFilter extends ConnectorDependentPerFileFilterBase {

	/** Constructor. */
	public PathIncludesExcludesFilter(List<RepositoryConnectorShallowConfig> connectorConfigs) {
		super(connectorConfigs);
	}

	@Override
	protected Optional<PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath, @Nullable String content) {
		String path = uniformPath.getPathSegmentsString();
		// One including connector is enough. anyMatch on an empty list is false, so a project
		// without connectors gets an error for every file.
		if (getConnectorConfigs().stream().anyMatch(connectorConfig -> connectorConfig.isPathIncluded(path))) {
			return Optional.empty();
		}
		return Optional.of(PreCommit3ErrorDetail.createErrorForFile(EPrecommit3ErrorType.NO_VALID_CONNECTOR,
				"File %s is not included by any connector of the project.".formatted(uniformPath), uniformPath, true));
	}
}
