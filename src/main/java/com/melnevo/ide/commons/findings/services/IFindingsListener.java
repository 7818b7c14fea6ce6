package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.EFindingFetchError;
import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Is told how fetching the findings of resources goes. Calls may come from any thread. */
public interface IFindingsListener {

	/** Fetching the findings of the resource started. */
	void onFindingsFetchStarted(ResourceReference resource);

	/** The findings of the resource were fetched. */
	void onFindingsFetchSucceeded(ResourceReference resource, List<Finding> findings);

	/** Fetching the findings of the resource failed. */
	void onFindingsFetchFailed(ResourceReference resource, EFindingFetchError error, @Nullable String errorMessage);

	/** The fetched findings of the resource are outdated. */
	void onFindingsFetchOutdated(ResourceReference resource);
}
