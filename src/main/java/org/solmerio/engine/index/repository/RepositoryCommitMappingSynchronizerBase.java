package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import com.melnevo.index.repository.RepositoryLogEntry;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Synchronizes {@link RepositoryLogIndex} to {@link RepositoryCommitMappingIndexBase}.
 * Specialized versions are used to synchronize and map commit to task IDs.
 */
public abstract class RepositoryCommitMappingSynchronizerBase extends AnalysisStepBase {

	/** Log target. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Repository log index to process. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	/** Input delta. */
	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta delta;

	/**
	 * Returns the ID index used for storing the mapping between commits and IDs.
	 */
	protected abstract RepositoryCommitMappingIndexBase getIndex();

	/** Returns the pattern to match for identifying IDs in commit log messages. */
	protected abstract Pattern getPattern();

	/** {@inheritDoc} */
	@Override
	public void execute() {
		// An empty delta means nothing changed in the log index, so no store access is needed.
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(delta);
		if (commits.isEmpty()) {
			return;
		}

		try {
			// The entries of all connectors of a commit are inspected.
			List<RepositoryLogEntry> logEntries = new ArrayList<>();
			for (RepositoryLogEntryAggregate aggregate : repositoryLogIndex.getEntries(commits)) {
				if (aggregate != null) {
					logEntries.addAll(aggregate.getAllEntries());
				}
			}
			processDelta(commits, logEntries);
		} catch (StorageException e) {
			// Storage failures fail the step so the delta is not consumed without its mappings.
			throw new IllegalStateException(e.getMessage(), e);
		} catch (SolmeRioException e) {
			// Other failures are only logged; the step does not rethrow, so one bad pattern
			// leaves the index unchanged for this delta.
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Inspect the provides log entries for given IDs using {@link #getPattern()}. All
	 * matches are used to create a mapping from the given corresponding
	 * {@link CommitDescriptor}. This mapping is them used
	 * {@link #processMapping(SetMap)} for further processing.
	 */
	protected void processDelta(List<CommitDescriptor> commits, List<RepositoryLogEntry> logEntries)
			throws SolmeRioException {
		Pattern pattern = getPattern();
		// A pattern compiled from an empty expression means the mapping is switched off.
		if (pattern.toString().isEmpty()) {
			return;
		}

		SetMap<CommitDescriptor, String> commitsToIds = mapCommitsToIssueIds(logEntries, pattern);
		processMapping(commitsToIds);
	}

	/**
	 * Create a set map that maps commits to the IDs found in the <code>logEntries</code>
	 * using the given <code>pattern</code>.
	 */
	protected SetMap<CommitDescriptor, String> mapCommitsToIssueIds(Collection<RepositoryLogEntry> logEntries,
			Pattern pattern) throws SolmeRioException {
		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();
		// Guards callers that reach this method directly, not through processDelta.
		if (pattern.pattern().isEmpty()) {
			return commitsToIds;
		}

		for (RepositoryLogEntry entry : logEntries) {
			String message = entry.getMessage();
			if (StringUtils.isEmpty(message)) {
				continue;
			}

			// Commits whose message starts with this text are skipped, so no IDs are taken from
			// them.
			if (message.startsWith("Melnevo import")) {
				continue;
			}

			Matcher matcher = pattern.matcher(message);
			// The ID is read from capturing groups, so a pattern without any group cannot yield
			// IDs and is rejected.
			if (matcher.groupCount() == 0) {
				throw new SolmeRioException("Pattern has no capturing group!");
			}

			// Every match in the message counts, so one commit can map to several IDs.
			while (matcher.find()) {
				for (String capturedGroup : getCapturedGroups(matcher)) {
					// Duplicate IDs for the same commit are collapsed by the set map.
					commitsToIds.add(entry.getCommit(), transform(capturedGroup));
				}
			}
		}
		return commitsToIds;
	}

	/**
	 * Gets all non-null captured groups.
	 *
	 * @return the captured groups
	 */
	protected static List<String> getCapturedGroups(Matcher matcher) {
		List<String> capturedGroups = new ArrayList<>();
		// Group 0 is the whole match and is skipped; groups that did not take part in an
		// alternation are null and dropped.
		for (int i = 1; i <= matcher.groupCount(); i++) {
			String id = matcher.group(i);
			if (id != null) {
				capturedGroups.add(id);
			}
		}
		return capturedGroups;
	}

	/** Processes a mapping from commits to task IDs. */
	protected void processMapping(SetMap<CommitDescriptor, String> commitsForTaskIds) throws StorageException {
		getIndex().addValues(commitsForTaskIds);
	}

	/**
	 * This method is called for each task ID that was found with the regular expression
	 * pattern to transform the task ID if necessary. This can also be used to restrict
	 * the transformed string to no match because of some constraint. Subclasses can
	 * override this method.
	 */
	protected String transform(String id) {
		// Returned unchanged by default; overrides may normalize the ID.
		return id;
	}

}
