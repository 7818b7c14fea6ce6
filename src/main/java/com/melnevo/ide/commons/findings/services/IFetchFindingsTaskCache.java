package com.melnevo.ide.commons.findings.services;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.model.ResourceReference;
import com.melnevo.ide.commons.plugin.IPluginService;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Caches the findings of pre-commit analyses by branch, resource and hash of the uploaded content. */
public interface IFetchFindingsTaskCache extends IPluginService {

	/** Returns the cached findings, or null if there are none for this branch, resource and content. */
	@Nullable
	List<Finding> getFindings(@Nullable String branch, ResourceReference resource, String contentHash);

	/** Stores the findings for this branch, resource and content. */
	void updateFindings(@Nullable String branch, ResourceReference resource, String contentHash,
			List<Finding> findings);

	/** Drops all cached findings. */
	void invalidateAll();
}
