package com.melnevo.service.precommit.filters;

import com.melnevo.index.precommit.RepositoryConnectorShallowConfig;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ambiguous_language.AmbiguousLanguageResolutionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;

/**
 * Wraps another {@link IPreCommitUploadDataFilter} so that it does not drop the files of a snippet analysis (whose
 * name starts with {@link #SNIPPET_ANALYSIS_FILE_PREFIX}) if they are in one of the project's configured languages,
 * as these can be analysed without being part of a connector.
 */
public class SnippetAnalysisOverrideFilter extends ConnectorDependentPerFileFilterBase {

	/** The prefix of the names of the files the snippet analysis uploads. */
	public static final String SNIPPET_ANALYSIS_FILE_PREFIX = "snippet-analysis-file";

	private final Set<ELanguage> configuredLanguages;

	private final IPreCommitUploadDataFilter filter;

	/** Constructor. */
	public SnippetAnalysisOverrideFilter(List<RepositoryConnectorShallowConfig> connectorConfigs,
			Set<ELanguage> configuredLanguages, IPreCommitUploadDataFilter filter) {
		super(connectorConfigs);
		this.configuredLanguages = configuredLanguages;
		this.filter = filter;
	}

	@Override
	protected Optional<PreCommit3ErrorDetail> getFileSpecificError(CodeUniformPath uniformPath, @Nullable String content) {
		if (content != null && uniformPath.getLastSegment().startsWith(SNIPPET_ANALYSIS_FILE_PREFIX)
				&& configuredLanguages.contains(AmbiguousLanguageResolutionUtils.getLanguageFromUniformPath(
						configuredLanguages, uniformPath.getPathSegmentsString(), content))) {
			return Optional.empty();
		}
		return filter.check(Collections.singletonMap(uniformPath, content)).stream().findFirst();
	}
}
