/*
 * Binds the issue-index last-updated contributor to the spec item index. It also narrows the
 * history it consults to the heads of the requirement management connector branches named in the
 * project configuration.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.service.issues.IssueIndexBaseLastUpdatedContributor;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import com.melnevo.service.framework.IMelnevoServiceInfo;

/**
 * This CacheETagContributor returns the last date when the {@link SpecItemIndex} was
 * updated.
 */
public class SpecItemsLastUpdatedContributor extends IssueIndexBaseLastUpdatedContributor<SpecItemIndex> {

	public SpecItemsLastUpdatedContributor() {
		// The index class passed here is the type the generic base works on.
		super(SpecItemIndex.class);
	}

	/**
	 * Each returned option reads the head of one connector branch, so changes on those branch
	 * heads are what count.
	 */
	@Override
	protected @NonNull List<HistoryAccessOption> getHistoryAccessOptions(IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// The configuration is loaded again on each call, so a change to the connector branches
		// shows on the next request.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
				serviceInfo.getProjectStorageSystem(), false);
		// Gives one readHead option per branch. It returns an empty, unmodifiable list when no
		// connector branches are configured.
		return SpecItemIndex.getRequirementManagementConnectorBranches(projectConfiguration).stream()
				.map(HistoryAccessOption::readHead).toList();
	}
}
