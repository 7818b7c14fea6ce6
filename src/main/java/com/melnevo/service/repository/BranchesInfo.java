package com.melnevo.service.repository;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.jspecify.annotations.Nullable;

/**
 * Stores information about the branches of a repository.
 */
public class BranchesInfo {

	private static final Logger LOGGER = LogManager.getLogger(BranchesInfo.class);

	/** see getter */
	@JsonProperty
	private final List<String> liveBranches = new ArrayList<>();

	/** see getter */
	@JsonProperty
	private final List<String> deletedBranches = new ArrayList<>();

	/** see getter */
	@JsonProperty
	private final List<String> anonymousBranches = new ArrayList<>();

	/** See {@link #getVirtualBranches()} */
	@JsonProperty
	private final List<String> virtualBranches = new ArrayList<>();

	/** Tags per branch name. */
	@JsonProperty
	private final ListMap<String, String> branchTags = new ListMap<>();

	/**
	 * Number of branches added over all categories, counted without deduplication.
	 */
	@JsonProperty
	private int currentBranchesCount = 0;

	/** Adds live branches. */
	public void addLiveBranches(Collection<String> liveBranches) {
		this.liveBranches.addAll(liveBranches);
		// The counter is incremented by the size of the input, so duplicates and branches already
		// present are counted again.
		currentBranchesCount += liveBranches.size();
		// Overlaps are only logged and never rejected, so a branch can end up in two categories.
		// The check runs after the add so it sees the new entries.
		verifyNoOverlaps();
	}

	/** Adds deleted branches. */
	public void addDeletedBranches(Collection<String> deletedBranches) {
		this.deletedBranches.addAll(deletedBranches);
		currentBranchesCount += deletedBranches.size();
		verifyNoOverlaps();
	}

	/** Adds anonymous branches. */
	public void addAnonymousBranches(Collection<String> anonymousBranches) {
		this.anonymousBranches.addAll(anonymousBranches);
		currentBranchesCount += anonymousBranches.size();
		verifyNoOverlaps();
	}

	/** Adds virtual branches. */
	public void addVirtualBranches(Collection<String> virtualBranches) {
		this.virtualBranches.addAll(virtualBranches);
		currentBranchesCount += virtualBranches.size();
		verifyNoOverlaps();
	}

	/** Adds branch tags. */
	public void addBranchTags(String branchName, @Nullable Collection<String> tags) {
		// Null or empty tags are ignored, so a branch with no tags never gets a key in branchTags.
		if (tags == null || tags.isEmpty()) {
			return;
		}

		branchTags.addAll(branchName, tags);
	}

	/**
	 * This checks every pair of the four categories, which is six checks in total. It only logs
	 * errors and never changes the lists.
	 */
	private void verifyNoOverlaps() {
		if (!CollectionUtils.intersectionSet(deletedBranches, liveBranches).isEmpty()) {
			LOGGER.error("Deleted branches has an overlap with live branches");
		}
		if (!CollectionUtils.intersectionSet(anonymousBranches, liveBranches).isEmpty()) {
			LOGGER.error("Anonymous branches has an overlap with live branches");
		}
		if (!CollectionUtils.intersectionSet(anonymousBranches, deletedBranches).isEmpty()) {
			LOGGER.error("Anonymous branches has an overlap with deleted branches");
		}

		if (!CollectionUtils.intersectionSet(virtualBranches, liveBranches).isEmpty()) {
			LOGGER.error("Virtual branches has an overlap with live branches");
		}
		if (!CollectionUtils.intersectionSet(virtualBranches, deletedBranches).isEmpty()) {
			LOGGER.error("Virtual branches has an overlap with deleted branches");
		}
		if (!CollectionUtils.intersectionSet(virtualBranches, anonymousBranches).isEmpty()) {
			LOGGER.error("Virtual branches has an overlap with anonymous branches");
		}
	}

	/** Gets all branches */
	public Set<String> getAllBranches() {
		// Here the union removes duplicates, so this set can be smaller than
		// getCurrentBranchesCount.
		return ImmutableSet
				.copyOf(CollectionUtils.unionSet(liveBranches, deletedBranches, anonymousBranches, virtualBranches));
	}

	/**
	 * Get the list of currently live branches.
	 */
	public List<String> getLiveBranches() {
		// This returns a copy, so callers cannot change the internal list. The add methods must be
		// used instead.
		return ImmutableList.copyOf(liveBranches);
	}

	/**
	 * Get the list of previously live branches that have been discontinued.
	 */
	public List<String> getDeletedBranches() {
		return ImmutableList.copyOf(deletedBranches);
	}

	/**
	 * Get the list of anonymous branches (not necessarily just a single anonymous branch).
	 */
	public List<String> getAnonymousBranches() {
		return ImmutableList.copyOf(anonymousBranches);
	}

	/**
	 * Returns the list of virtual branches (not necessarily just a single virtual branch).
	 */
	public List<String> getVirtualBranches() {
		return ImmutableList.copyOf(virtualBranches);
	}

	/** Gets branchTags */
	public ListMap<String, String> getBranchTags() {
		// This returns the internal map itself, not a copy, so changes made by the caller affect
		// this object.
		return branchTags;
	}

	/**
	 * Returns the number of added branches over all categories, counted without deduplication.
	 */
	public int getCurrentBranchesCount() {
		return currentBranchesCount;
	}

	/**
	 * Sorts the branches in all lists numbers-aware. This only sorts the branch names as a flat list.
	 * {@link #branchTags} is not sorted.
	 */
	public void sortBranches() {
		// The numbers-aware comparison orders numeric parts by value, for example "release-2"
		// before "release-10".
		liveBranches.sort(NumbersAwareStringComparator.INSTANCE);
		deletedBranches.sort(NumbersAwareStringComparator.INSTANCE);
		anonymousBranches.sort(NumbersAwareStringComparator.INSTANCE);
		virtualBranches.sort(NumbersAwareStringComparator.INSTANCE);
	}
}
