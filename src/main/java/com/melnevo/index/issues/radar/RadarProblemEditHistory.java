package com.melnevo.index.issues.radar;

import com.melnevo.index.issues.radar.model.RadarChangeRecord;
import com.melnevo.index.issues.radar.model.RadarProblem;
import com.melnevo.index.issues.radar.model.RadarProblemDescription;
import com.melnevo.index.issues.radar.model.RadarProblemHistory;
import com.melnevo.index.issues.radar.model.RadarUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Reconstructs the states of a Radar problem from its change records (edit history entries and description entries),
 * split at the start of the synchronized time span: the records from the start on, and the last state before it.
 */
public final class RadarProblemEditHistory {

	private final @Nullable RadarProblemStateRecord stateBeforeHistoryStart;

	private final List<RadarProblemStateRecord> records;

	private RadarProblemEditHistory(@Nullable RadarProblemStateRecord stateBeforeHistoryStart,
			List<RadarProblemStateRecord> records) {
		this.stateBeforeHistoryStart = stateBeforeHistoryStart;
		this.records = records;
	}

	/**
	 * Creates the history of the problem. Every record carries the problem's current keywords, as Radar reports no
	 * keyword history. For a problem that is already known, the state before the start carries the keywords known to
	 * Melnevo, so that changed keywords yield a new state; for a new problem, that state becomes the first record
	 * (dated at the start), as nothing of it is known yet.
	 *
	 * @param startTimestampInclusive the first timestamp whose changes are part of the history
	 * @param existingKeywords        the keywords of the problem as known to Melnevo ("" if unknown)
	 * @param isNewProblem            whether the problem is imported for the first time
	 */
	public static RadarProblemEditHistory create(RadarProblem problem, long startTimestampInclusive,
			String existingKeywords, boolean isNewProblem) {
		List<RadarChangeRecord> changes = new ArrayList<>(problem.getEditHistory());
		changes.addAll(problem.getDescriptionHistory());
		changes.sort(null);

		String keywords = problem.getKeywordsAsString();
		Date start = new Date(startTimestampInclusive);
		RadarProblemHistory lastEdit = null;
		StringBuilder description = new StringBuilder();
		RadarProblemStateRecord before = null;
		List<RadarProblemStateRecord> records = new ArrayList<>();
		for (RadarChangeRecord change : changes) {
			if (change instanceof RadarProblemHistory edit) {
				lastEdit = edit;
			} else if (change instanceof RadarProblemDescription entry) {
				if (!description.isEmpty()) {
					description.append("\n\n");
				}
				description.append(entry.text());
			}
			RadarProblemStateRecord state = createState(problem, change.changeDate(), lastEdit, description.toString(),
					keywords);
			if (change.changeDate().before(start)) {
				before = state;
			} else {
				records.add(state);
			}
		}

		if (before == null) {
			return new RadarProblemEditHistory(null, records);
		}
		if (isNewProblem) {
			records.addFirst(before.with(start, keywords));
			return new RadarProblemEditHistory(null, records);
		}
		return new RadarProblemEditHistory(before.with(before.changeDate(), existingKeywords), records);
	}

	/** Creates the state at the given date from the last edit entry before it (if any) and the problem. */
	private static RadarProblemStateRecord createState(RadarProblem problem, Date date,
			@Nullable RadarProblemHistory lastEdit, String description, String keywords) {
		if (lastEdit == null) {
			return new RadarProblemStateRecord(date, "", description, "", problem.getComponent().toComponentString(),
					keywords);
		}
		RadarUser assignee = lastEdit.assignee();
		return new RadarProblemStateRecord(date, assignee == null ? "" : assignee.email(), description,
				lastEdit.newState(), lastEdit.component().toComponentString(), keywords);
	}

	/** Returns the last state before the start of the history, if the problem is already known to Melnevo. */
	public Optional<RadarProblemStateRecord> getStateBeforeHistoryStart() {
		return Optional.ofNullable(stateBeforeHistoryStart);
	}

	/** Returns the states from the start of the history on, oldest first. */
	public List<RadarProblemStateRecord> getRecords() {
		return records;
	}
}
