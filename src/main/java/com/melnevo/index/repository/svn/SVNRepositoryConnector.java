package com.melnevo.index.repository.svn;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.repository.base.IncludeExcludeStepParameter;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.region.RegionSet;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;

/**
 * Creates {@link SVNRepositoryConnection}s from the step parameters set by the {@link SVNRepositoryConnectorDescriptor}.
 */
public class SVNRepositoryConnector extends AccountBasedRepositoryConnectorBase<SVNRepositoryConnection> {

	/** Name of the step parameter for the branches directory. */
	/* package */ static final String BRANCHES_DIRECTORY_PARAMETER = "branches-directory";

	/** Name of the step parameter enabling svn:externals. */
	/* package */ static final String ENABLE_EXTERNALS_PARAMETER = "enable-externals";

	/** Name prefix of the include/exclude step parameters for externals definitions. */
	/* package */ static final String EXTERNALS_PATTERN_PREFIX = "externals-";

	/** Name of the step parameter for revisions to ignore. */
	/* package */ static final String IGNORED_REVISIONS_PARAMETER = "ignored-revisions";

	/** The directory (relative to the repository URL) containing the branches. */
	@StepParameter(value = BRANCHES_DIRECTORY_PARAMETER, optional = true)
	private String branchesDirectory = SVNRepositoryConnectorDescriptor.DEFAULT_BRANCHES_DIRECTORY;

	/** Whether svn:externals are followed. */
	@StepParameter(value = ENABLE_EXTERNALS_PARAMETER, optional = true)
	private boolean enableExternals = false;

	/** Patterns selecting the (working copy paths of) directories whose svn:externals are followed. */
	@StepParameterObject(namePrefix = EXTERNALS_PATTERN_PREFIX)
	private final IncludeExcludeStepParameter<IncludeExcludeAntPatternSupport> externalsPatternSupport =
			new IncludeExcludeStepParameter<>(IncludeExcludeAntPatternSupport::new);

	/** Revisions that are skipped when building the commit tree, either single revisions or ranges "from-to". */
	@StepParameter(value = IGNORED_REVISIONS_PARAMETER, optional = true)
	private final List<String> ignoredRevisions = new ArrayList<>();

	/** The cache of the SVN log. */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private SvnLogCacheIndex logCacheIndex;

	@Override
	public SVNRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable,
			IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		ExternalAccount account = getExternalAccount();
		String url = concatenateUriAndPathSuffix(account.uri, getBaseParameters().getPathSuffix());
		return new SVNRepositoryConnection(getBaseParameters(), SVNUtils.trimSlashes(branchesDirectory), url,
				account.username, account.password, enableExternals, externalsPatternSupport.get(), logCacheIndex,
				parseIgnoredRevisions(ignoredRevisions));
	}

	/**
	 * Parses ignored revisions given as single revisions ("42") or inclusive ranges ("40-50"). Empty entries are
	 * skipped.
	 */
	/* package */ static RegionSet parseIgnoredRevisions(List<String> ignoredRevisions) throws RepositoryException {
		RegionSet result = new RegionSet();
		for (String ignoredRevision : ignoredRevisions) {
			String trimmed = ignoredRevision.trim();
			if (StringUtils.isEmpty(trimmed)) {
				continue;
			}
			try {
				int separatorIndex = trimmed.indexOf('-');
				if (separatorIndex < 0) {
					int revision = Integer.parseInt(trimmed);
					result.add(new Region(revision, revision));
				} else {
					int start = Integer.parseInt(trimmed.substring(0, separatorIndex).trim());
					int end = Integer.parseInt(trimmed.substring(separatorIndex + 1).trim());
					result.add(new Region(start, end));
				}
			} catch (NumberFormatException e) {
				throw new RepositoryException("Invalid ignored revision '" + ignoredRevision
						+ "'. Expected a revision or a range like 40-50.", e);
			}
		}
		return result;
	}
}
