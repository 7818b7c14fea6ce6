package com.melnevo.ide.commons.precommit;

import com.melnevo.ide.commons.findings.Finding;

/** A finding that a pre-commit analysis added, removed or found in changed code. */
public record FindingUpdate(EType type, Finding finding) {

	/** How the finding changed. */
	public enum EType {

		/** The changes add the finding. */
		ADDED,

		/** The finding lies in changed code but was there before. */
		MISSED,

		/** The changes remove the finding. */
		REMOVED
	}
}
