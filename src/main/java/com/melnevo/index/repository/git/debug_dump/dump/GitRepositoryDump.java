package com.melnevo.index.repository.git.debug_dump.dump;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Contains a dump of all relevant repository JGit objects for debugging.
 * You can get the repository dump through {@link GitRepositoryDebugDumper#getRepositoryDump}.
 */
public class GitRepositoryDump {

	@JsonProperty
	public final List<RefDump> refs;
	@JsonProperty
	public final List<RevCommitDump> commits;

	/**
	 * Used when a dump is read back from JSON; takes the already converted dump lists.
	 */
	@JsonCreator
	public GitRepositoryDump(
			@JsonProperty List<RefDump> refs,
			@JsonProperty List<RevCommitDump> commits
	) {
		this.refs = refs;
		this.commits = commits;
	}

	/**
	 * The boolean only separates this constructor from the JSON one, whose parameter lists have
	 * the same erasure; its value is ignored.
	 */
	public GitRepositoryDump(List<Ref> branchRefs, List<RevCommit> commits, boolean extraParameterToResolveTypeErasureClashWithOtherConstructor) {
		this.refs = CollectionUtils.map(branchRefs, RefDump::new);
		this.commits = CollectionUtils.map(commits, RevCommitDump::new);
	}

}
