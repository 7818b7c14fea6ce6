package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.parse_log.ParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Collects the parse log errors of the files of the project as of the end timestamp (those logged for the latest
 * commit of each file on the branch), counted by file.
 */
public class ParseLogErrorsComparisonContributor extends ProjectComparisonContributorBase {

	/** The name of this contributor, which is also the key of its accepted deviation. */
	public static final String CONTRIBUTOR_NAME = "Parse Log Errors";

	/** Constructor. */
	public ParseLogErrorsComparisonContributor(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public LogErrorsComparisonContribution createComparisonInput() throws StorageException {
		String branchName = getBranchName();
		Map<String, CommitDescriptor> latestCommitByPath = new HashMap<>();
		Iterable<ParseLogEntry> entries = getProjectStorageSystem().openProjectIndex(ParseLogIndex.class, null)
				.getAllParseLogEntries();
		for (ParseLogEntry entry : entries) {
			if (isRelevant(entry.getCommit(), branchName)) {
				latestCommitByPath.merge(entry.getUniformPath(), entry.getCommit(),
						(first, second) -> first.compareTo(second) >= 0 ? first : second);
			}
		}

		CounterSet<String> frequencies = new CounterSet<>();
		ParseLogErrorsComparisonDetailContribution detail = null;
		if (context.detailed()) {
			detail = new ParseLogErrorsComparisonDetailContribution();
		}
		for (ParseLogEntry entry : entries) {
			if (entry.getCommit().equals(latestCommitByPath.get(entry.getUniformPath()))) {
				frequencies.inc(entry.getUniformPath());
				if (detail != null) {
					detail.add(entry);
				}
			}
		}
		return new LogErrorsComparisonContribution(CONTRIBUTOR_NAME, getProject(), frequencies, detail);
	}

	private boolean isRelevant(CommitDescriptor commit, String branchName) {
		return commit.getBranchName().equals(branchName) && commit.getTimestamp() <= context.endTimestamp();
	}
}
