package org.solmerio.engine.service.repository;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * Information about the lists of branches of a repository.
 */
@ExportToTypeScript
public class BranchesInfo {

	/** List containing the branches currently existing in the repository. */
	@JsonProperty("liveBranches")
	private final List<String> liveBranches = new ArrayList<>();

	/**
	 * List containing the branches that existed in the given repository but have
	 * been deleted
	 */
	@JsonProperty("deletedBranches")
	private final List<String> deletedBranches = new ArrayList<>();

	/**
	 * List containing the branches that are anonymous.
	 */
	@JsonProperty("anonymousBranches")
	private final List<String> anonymousBranches = new ArrayList<>();

	/** The number of live, deleted and anonymous branches. */
	@JsonProperty("currentBranchesCount")
	private int currentBranchesCount = 0;

	/**
	 * Adds a list of live branches. Note that this operation does not check for
	 * repetitions.
	 */
	public void addLiveBranches(Collection<String> liveBranches) {
		// Names are copied into the internal list, so later changes to the caller's collection do
		// not affect this object.
		this.liveBranches.addAll(liveBranches);
		// The count grows by the size of the collection passed in, duplicates included. Adding the
		// same two names twice adds 4.
		currentBranchesCount += liveBranches.size();
	}

	/**
	 * Adds a list of deleted branches. Note that this operation does not check
	 * for repetitions.
	 */
	public void addDeletedBranches(Collection<String> deletedBranches) {
		this.deletedBranches.addAll(deletedBranches);
		currentBranchesCount += deletedBranches.size();
	}

	/**
	 * Adds a list of anonymous branches. Note that this operation does not
	 * check for repetitions.
	 */
	public void addAnonymousBranches(Collection<String> anonymousBranches) {
		this.anonymousBranches.addAll(anonymousBranches);
		currentBranchesCount += anonymousBranches.size();
	}

	/** Returns the list of live branches. */
	public List<String> getLiveBranches() {
		// The internal list itself is returned. Changes made through it are not reflected in
		// currentBranchesCount, which only the add methods update.
		return liveBranches;
	}

	/** Returns the list of deleted branches. */
	public List<String> getDeletedBranches() {
		return deletedBranches;
	}

	/** Returns the list of anonymous branches. */
	public List<String> getAnonymousBranches() {
		return anonymousBranches;
	}

	/**
	 * Returns the number of live, deleted and anonymous branches.
	 */
	public int getCurrentBranchesCount() {
		return currentBranchesCount;
	}

	/** Sorts the lists of branches according to the branch name */
	public void sortBranches() {
		// Sorting reorders names within each list only. Names are never moved between lists and
		// the count stays the same. The numbers-aware comparator orders names containing numbers
		// by numeric value rather than character by character.
		liveBranches.sort(NumbersAwareStringComparator.INSTANCE);
		deletedBranches.sort(NumbersAwareStringComparator.INSTANCE);
		anonymousBranches.sort(NumbersAwareStringComparator.INSTANCE);
	}

}
