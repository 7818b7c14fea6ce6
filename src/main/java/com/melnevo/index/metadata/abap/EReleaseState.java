package com.melnevo.index.metadata.abap;

import java.util.Locale;

/** The release states of ABAP objects under a release contract, as named by the SAP system. */
public enum EReleaseState {

	/** Released for the contract. */
	RELEASED,

	/** Released, but deprecated. */
	DEPRECATED,

	/** Not released. */
	NOT_RELEASED,

	/** Will not be released. */
	NOT_TO_BE_RELEASED,

	/** Will not be released, but is kept stable. */
	NOT_TO_BE_RELEASED_STABLE,

	/** A state that is not known. */
	UNKNOWN_STATE;

	/** Returns the state with the given name (case-insensitive, blanks as underscores), or {@link #UNKNOWN_STATE}. */
	public static EReleaseState getReleaseStateFromName(String name) {
		String normalized = name.strip().toUpperCase(Locale.ROOT).replace(' ', '_');
		for (EReleaseState state : values()) {
			if (state != UNKNOWN_STATE && state.name().equals(normalized)) {
				return state;
			}
		}
		return UNKNOWN_STATE;
	}
}
