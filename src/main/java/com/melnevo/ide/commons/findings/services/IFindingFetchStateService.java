package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.FindingFetchState;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;
import com.melnevo.ide.commons.util.IEventListenable;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Keeps where fetching the findings of each resource stands and tells listeners about changes: those registered for
 * all resources and those registered for one resource.
 */
public interface IFindingFetchStateService extends IPluginService, IEventListenable<IFindingsListener> {

	/** Registers the listener for changes of the given resource only. */
	void addListener(ResourceReference resource, IFindingsListener listener);

	/** Unregisters the listener from the given resource; does nothing for a null resource. */
	void removeListener(@Nullable ResourceReference resource, IFindingsListener listener);

	/** Returns the state of the resource. */
	FindingFetchState getFindingState(ResourceReference resource);

	/** Marks the findings of the resource as being fetched. */
	void setFindingsFetchPending(ResourceReference resource);

	/** Stores the fetched findings of the resource. */
	void setFindingsFetchSuccessful(ResourceReference resource, List<Finding> findings);

	/** Marks fetching the findings of the resource as failed. */
	void setFindingsFetchFailure(ResourceReference resource, EFindingFetchError error, @Nullable String message);

	/** Marks all fetched findings as outdated. */
	void setAllFindingsFetchOutdated();
}
