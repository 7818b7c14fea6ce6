package com.melnevo.index.repository.git;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;

/**
 * Provides access to the {@link Ref refs} of a git repository that point to a branch.
 */
public class GitBranchRefInfo {

	private final Ref headRef;
	private final List<Ref> branchHeadRefs;

	private GitBranchRefInfo(Ref headRef, List<Ref> branchHeadRefs) {
		// The branch head list is held read-only after construction.
		this.branchHeadRefs = CollectionUtils.asUnmodifiable(branchHeadRefs);
		this.headRef = headRef;
	}

	public boolean containsRefForBranchName(String branchName) {
		if (branchName == null) {
			return false;
		}

		String branchHeadRefName = GitRefUtils.createBranchHeadRefName(branchName);
		return branchHeadRefs.stream().map(Ref::getName).anyMatch(branchHeadRefName::equals);
	}

	/**
	 * @return a list of branches that the current HEAD revision belongs to. The list contains all branches whose head
	 * ref points to the same revision as the current HEAD revision. That is, a list containing more than one element is
	 * plausible.
	 */
	public List<String> getBranchNamesMatchingHeadRef() {
		// the HEAD ref may be missing
		if (headRef == null) {
			// The list is empty when no HEAD ref was passed to create.
			return Collections.emptyList();
		}

		ObjectId headRevision = headRef.getObjectId();
		// A HEAD ref whose object id is null points at no revision yet, so no branch can match it.
		if (headRevision == null) {
			return Collections.emptyList();
		}

		List<String> branchNames = new ArrayList<>(branchHeadRefs.size());
		for (Ref branchHeadRef : branchHeadRefs) {
			CCSMAssert.isFalse(headRef.equals(branchHeadRef), "Head ref should not be part of the branch head refs.");

			// Several branches can share the HEAD revision, so all matches are collected.
			if (headRevision.equals(branchHeadRef.getObjectId())) {
				GitRefUtils.getBranchNameFromRef(branchHeadRef.getName()).ifPresent(branchNames::add);
			}
		}
		return branchNames;
	}

	public static GitBranchRefInfo create(Collection<Ref> refs) {
		Ref headRef = null;
		List<Ref> branchHeadRefs = new ArrayList<>();

		for (Ref ref : refs) {
			// The HEAD check comes first, so HEAD never lands in the branch head list; if several
			// refs count as HEAD, the last one wins.
			if (GitRefUtils.isHeadRef(ref.getName())) {
				headRef = ref;
			} else if (GitRefUtils.isBranchHead(ref.getName())) {
				branchHeadRefs.add(ref);
			}
		}

		return new GitBranchRefInfo(headRef, branchHeadRefs);
	}
}
