package com.melnevo.index.repository.git.debug_dump;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Serializable set of available Git branches and commits for debug dumps
 */
public class GitRepositoryDump {

	public final List<RefDump> refs;
	public final List<RevCommitDump> commits;

	/** Creates a dump with the given lists of {@link Ref} and {@link RevCommit} */
	public GitRepositoryDump(List<Ref> branchRefs, List<RevCommit> commits) {
		// Refs and commits are converted into dump objects that can be written out as JSON.
		this.refs = CollectionUtils.map(branchRefs, RefDump::new);
		this.commits = CollectionUtils.map(commits, RevCommitDump::new);
	}
}
