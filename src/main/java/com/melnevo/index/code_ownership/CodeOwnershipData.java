package com.melnevo.index.code_ownership;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Who changed a file how often: the number of changes per author and the time of each author's last change. Merge
 * commits do not count as changes of their author, since the merged changes were written by others.
 *
 * @param changesByAuthor          the number of changes per author
 * @param lastChangeByAuthor       the timestamp of the last change per author
 * @param lastChangeTimestamp      the timestamp of the last change of the file, merges included
 */
@IndexValueClass
public record CodeOwnershipData(@JsonProperty Map<String, Integer> changesByAuthor,
		@JsonProperty Map<String, Long> lastChangeByAuthor, @JsonProperty long lastChangeTimestamp)
		implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Copies the maps, so that the data does not change. */
	public CodeOwnershipData {
		changesByAuthor = Map.copyOf(changesByAuthor);
		lastChangeByAuthor = Map.copyOf(lastChangeByAuthor);
	}

	/** Returns the data of a single change of the given author at the given time. */
	public static CodeOwnershipData fromAuthor(String author, long timestamp, boolean isMergeCommit) {
		if (isMergeCommit) {
			return new CodeOwnershipData(Map.of(), Map.of(), timestamp);
		}
		return new CodeOwnershipData(Map.of(author, 1), Map.of(author, timestamp), timestamp);
	}

	/** Returns the combined data of both: change counts are added, the latest timestamps are kept. */
	public static CodeOwnershipData merge(CodeOwnershipData first, CodeOwnershipData second) {
		Map<String, Integer> changes = new HashMap<>(first.changesByAuthor);
		second.changesByAuthor.forEach((author, count) -> changes.merge(author, count, Integer::sum));
		Map<String, Long> lastChanges = new HashMap<>(first.lastChangeByAuthor);
		second.lastChangeByAuthor.forEach((author, timestamp) -> lastChanges.merge(author, timestamp, Math::max));
		return new CodeOwnershipData(changes, lastChanges,
				Math.max(first.lastChangeTimestamp, second.lastChangeTimestamp));
	}
}
