/*
 * Keeps pre-commit findings in a concurrent map keyed by branch, resource and content hash; a
 * lookup returns null until updateFindings has stored a list for the same three values, and
 * invalidateAll empties the map.
 */
package com.melnevo.ide.commons.findings.services.impl;

import com.melnevo.ide.commons.findings.Finding;
import com.melnevo.ide.commons.findings.services.IFetchFindingsTaskCache;
import com.melnevo.ide.commons.model.ResourceReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/** In-memory {@link IFetchFindingsTaskCache}. */
public class FetchFindingsTaskCache implements IFetchFindingsTaskCache {

	/** The findings by branch, resource and content hash. */
	private final Map<List<Object>, List<Finding>> findings = new ConcurrentHashMap<>();

	@Override
	public @Nullable List<Finding> getFindings(@Nullable String branch, ResourceReference resource,
			String contentHash) {
		// A missing key yields null, which is the interface's answer for nothing cached.
		return findings.get(key(branch, resource, contentHash));
	}

	@Override
	public void updateFindings(@Nullable String branch, ResourceReference resource, String contentHash,
			List<Finding> findings) {
		// List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
		// reach the cache; it rejects null elements.
		this.findings.put(key(branch, resource, contentHash), List.copyOf(findings));
	}

	@Override
	public void invalidateAll() {
		findings.clear();
	}

	/**
	 * Arrays.asList accepts a null branch, and lists compare element by element, so keys built
	 * separately from equal parts find the same entry.
	 */
	private static List<Object> key(@Nullable String branch, ResourceReference resource, String contentHash) {
		return Arrays.asList(branch, resource, contentHash);
	}
}
