/*
 * Reports a NO_VALID_CONNECTOR error for a file with content when every connector that includes
 * its path also excludes its content. An empty result means no error for that file, which is what
 * deleted files and files that no connector includes get.
 */
package com.melnevo.service.precommit.filters;

import com.melnevo.index.precommit.RepositoryConnectorShallowConfig;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;

/**
 * {@link IPreCommitUploadDataFilter} dropping files whose content is excluded by every connector that includes the
 * file's path.
 */
public class ContentExcludesFilter extends ConnectorDependentPerFileFilterBase {

	/** Constructor. */
	public ContentExcludesFilter(List<RepositoryConnectorShallowConfig> connectorConfigs) {
		super(connectorConfigs);
	}

	@Override
	protected Optional<PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath, @Nullable String content) {
		if (content == null) {
			// deleted files have no content to exclude
			return Optional.empty();
		}
		String path = uniformPath.getPathSegmentsString();
		// Only connectors that include the path decide, so a connector whose content excludes
		// match but whose path patterns miss the file has no effect.
		List<RepositoryConnectorShallowConfig> includingConnectors = getConnectorConfigs().stream()
				.filter(connectorConfig -> connectorConfig.isPathIncluded(path)).toList();
		// The isEmpty check is needed because allMatch on an empty stream is true. For example,
		// with two including connectors of which only one excludes the content, allMatch is false
		// and no error is returned.
		if (includingConnectors.isEmpty()
				|| !includingConnectors.stream().allMatch(connectorConfig -> connectorConfig.isContentExcluded(content))) {
			return Optional.empty();
		}
		return Optional.of(PreCommit3ErrorDetail.createErrorForFile(EPrecommit3ErrorType.NO_VALID_CONNECTOR,
				"File %s is excluded by the content exclude patterns of the project's connectors.".formatted(uniformPath),
				uniformPath, true));
	}
}
