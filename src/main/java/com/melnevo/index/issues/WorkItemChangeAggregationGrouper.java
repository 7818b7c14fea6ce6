package com.melnevo.index.issues;

import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.index.requirements_tracing.index.WorkItemChange;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Groups changes into aggregated work sessions - so instead of issuing a change per work item and
 * author changed, we try to co-locate changes of one person into larger changes.
 *
 * <p>
 * Changes are grouped into sessions using the following criteria:
 * <ul>
 * <li>
 * For each author of the changes there exists at most one open session at any point in time.
 * </li>
 * <li>
 * In a session, one work item (identified by a {@link MelnevoIssueId}) only occurs once - a work item
 * changed twice in a session only keeps its latest change.
 * </li>
 * <li>
 * When a new work item change is added to an open session, the session's current time is set to the timestamp of
 * the work item change. If this time has a difference of more than maximumAggregationSpan to the
 * previous work item change, the session is stopped and stored, a new one is started.
 * </li>
 * <li>Additionally, for sessions that span longer than maximumSessionLength, the session is stopped and stored without
 * stealing any work items change ownership, a new one is started.
 * </li>
 * </ul>
 * </p>
 */
class WorkItemChangeAggregationGrouper {

	public static final String ENABLED_PARAMETER = "enabled";
	public static final String MAXIMUM_AGGREGATION_SPAN_PARAMETER = "maximumAggregationSpan";
	public static final String MAXIMUM_SESSION_LENGTH_PARAMETER = "maximumSessionLength";

	@StepParameter(value = ENABLED_PARAMETER, optional = true)
	private boolean enabled;

	@StepParameter(value = MAXIMUM_AGGREGATION_SPAN_PARAMETER, optional = true)
	private Duration maximumAggregationSpan;

	@StepParameter(value = MAXIMUM_SESSION_LENGTH_PARAMETER, optional = true)
	private Duration maximumSessionLength;

	/** Creates disabled grouper. */
	public WorkItemChangeAggregationGrouper() {
		this(false, Duration.ZERO, Duration.ZERO);
	}

	/** Constructor. */
	@VisibleForTesting
	public WorkItemChangeAggregationGrouper(boolean enabled, Duration maximumAggregationSpan,
											Duration maximumSessionLength) {
		this.enabled = enabled;
		this.maximumAggregationSpan = maximumAggregationSpan;
		this.maximumSessionLength = maximumSessionLength;
	}

	/** Regroup changes. */
	public <T extends MelnevoIssue> NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> performAggregation(
			NavigableMap<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> changes,
			WorkItemChangeSynchronizerBase.WorkItemUpdateResult.Builder<T> resultBuilder) throws StorageException {
		// When disabled, the input map is returned unchanged and the result builder is not used.
		if (!enabled) {
			return changes;
		}

		Map<String, ChangeSession<T>> openSessionsByAuthor = new HashMap<>();
		Map<MelnevoIssueId, String> owningAuthor = new HashMap<>();

		for (Map.Entry<Long, SupplierWithException<List<WorkItemChange<T>>, StorageException>> changeEntry : changes.entrySet()) {
			Instant changeTimestamp = Instant.ofEpochMilli(changeEntry.getKey());
			for (WorkItemChange<T> change : changeEntry.getValue().get()) {
				// Changes without an author share the empty-author session, which isStillActive
				// never treats as active, so each such change is committed on its own.
				String author = change.getAuthor().orElse("");
				ChangeSession<T> currentSession = openSessionsByAuthor.computeIfAbsent
						(author, ignored -> new ChangeSession<>(author, changeTimestamp));

				// An expired session is flushed before the change is added, so the new change
				// starts a fresh session at its own timestamp.
				if (!currentSession.isStillActive(changeTimestamp)) {
					currentSession.commit(resultBuilder, owningAuthor);
					currentSession = new ChangeSession<>(author, changeTimestamp);
					openSessionsByAuthor.put(author, currentSession);
				}

				// If another author's open session holds this work item, that session is flushed
				// first so the item's earlier change is emitted before the new one.
				String previousAuthor = owningAuthor.put(change.getWorkItemId(), author);
				if (previousAuthor != null && !Objects.equals(previousAuthor, author)) {
					// commit removes ownership only for entries still mapped to the committing
					// author, so the new owner entry just written survives.
					ChangeSession<T> openSession = openSessionsByAuthor.remove(previousAuthor);
					openSession.commit(resultBuilder, owningAuthor);
				}
				currentSession.addChange(changeTimestamp, change);
			}
		}

		// Sessions still open after the last change are flushed here so no change is lost.
		for (ChangeSession<T> openSession : openSessionsByAuthor.values()) {
			openSession.commit(resultBuilder, owningAuthor);
		}

		return resultBuilder.build().getChanges();
	}

	/** Aggregates changes by an author in a time frame. */
	private class ChangeSession<T extends MelnevoIssue> {
		private final String author;

		/** The timestamp when this session started. */
		private final Instant startTimestamp;

		/** Most recent change per work item in this session. */
		private final Map<MelnevoIssueId, WorkItemChange<T>> openChanges = new LinkedHashMap<>();

		/** Timestamp of last change added to the session. */
		private Instant lastChangeTimestamp;

		private ChangeSession(String author, Instant startTimestamp) {
			this.author = author;
			this.startTimestamp = startTimestamp;
			lastChangeTimestamp = startTimestamp;
		}

		/** Checks whether the given time is still in this session. Sessions without author are never active. */
		public boolean isStillActive(Instant timestamp) {
			// Both limits are inclusive: with a span of 10 minutes, a change exactly 10 minutes
			// after the last one stays in the session.
			return !StringUtils.isEmpty(author) && Duration.between(lastChangeTimestamp, timestamp)
					.compareTo(maximumAggregationSpan) <= 0
					&& Duration.between(startTimestamp, timestamp).compareTo(maximumSessionLength) <= 0;
		}

		/**
		 * Adds a change to this session, with the given timestamp. If the session already contains the work item,
		 * the existing change is discarded and the new one is placed instead.
		 */
		public void addChange(Instant changeTimestamp, WorkItemChange<T> change) {
			openChanges.put(change.getWorkItemId(), change);
			lastChangeTimestamp = changeTimestamp;
		}

		/** Flushes the session's changes to the result builder and releases the author's ownership of them. */
		public void commit(WorkItemChangeSynchronizerBase.WorkItemUpdateResult.Builder<T> resultBuilder,
				Map<MelnevoIssueId, String> owningAuthor) throws StorageException {
			// All of the session's changes are stored under the time of its last change, not its
			// start.
			resultBuilder.addChanges(lastChangeTimestamp.toEpochMilli(), openChanges.values());
			for (MelnevoIssueId ownedIssue : openChanges.keySet()) {
				// Two-argument remove leaves entries already taken over by another author
				// untouched.
				owningAuthor.remove(ownedIssue, author);
			}
			openChanges.clear();
		}

	}

}
