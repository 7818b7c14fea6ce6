package com.melnevo.core.utils;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A single interaction ID (authorID, artifactID, ...) for a certain timestamp
 *
 * @param <T> The type of the interaction ID
 */
@IndexValueClass(containedInBackup = true)
public record TimestampedInteraction<T extends Comparable<? super T>>(
		/** The timestamp of the interaction */
		Long timestamp,

		/** The relevant artifact for the interaction */
		T identifier
) implements Serializable {
	/** Standard comparator ordering by timestamp, then interaction. */
	public static final Comparator<TimestampedInteraction<?>> TIMESTAMPED_INTERACTION_COMPARATOR =
			Comparator.<TimestampedInteraction<?>>comparingLong(TimestampedInteraction::timestamp).thenComparing(TimestampedInteraction::identifier);

	/** Returns the {@link #TIMESTAMPED_INTERACTION_COMPARATOR} for interactions with identifiers of one type. */
	public static <T extends Comparable<? super T>> Comparator<TimestampedInteraction<T>> timestampedInteractionComparator() {
		return TIMESTAMPED_INTERACTION_COMPARATOR::compare;
	}
}
