package org.solmerio.engine.commons.findings.location;

/** A finding location that refers to an issue (e.g. a spec item) of the issue tracker. */
public interface IMelnevoIssueFindingLocation {

	/** Returns the id of the issue. */
	String getIssueId();
}
