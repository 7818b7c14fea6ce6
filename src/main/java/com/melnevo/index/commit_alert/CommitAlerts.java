package com.melnevo.index.commit_alert;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Holds commit alerts for one commit */
@IndexValueClass
public class CommitAlerts extends CommitAssociatedObjectBase {

	/**
	 * Stored as an index value; changing the fields requires a new serial version.
	 */
	private static final long serialVersionUID = 1;

	/** List of commit alerts at this particular commit. */
	@JsonProperty
	private final List<CommitAlert> alerts = new ArrayList<>();

	/**
	 * Names of checks already run at this commit, kept so that re-running the analysis step does
	 * not add duplicate alerts.
	 */
	@JsonProperty
	private final Set<String> executedChecks = new HashSet<>();

	/** Creates an empty entry list for the given commit */
	public CommitAlerts(CommitDescriptor commit) {
		super(commit);
	}

	/** Returns the number of commit alerts */
	public int getAlertCount() {
		return alerts.size();
	}

	/** Returns the commit alerts */
	public UnmodifiableList<CommitAlert> getCommitAlerts() {
		// A read-only view, so callers can only add alerts through addAlert.
		return CollectionUtils.asUnmodifiable(alerts);
	}

	/** Adds an entry to the list of commit alerts . */
	public void addAlert(CommitAlert commitAlert) {
		alerts.add(commitAlert);
	}

	/** Returns whether the given check has already been executed. */
	public boolean hasBeenExecuted(String check) {
		return executedChecks.contains(check);
	}

	/**
	 * Marks the given check as executed to prevent it from being executed again.
	 */
	public void setExecuted(String check) {
		executedChecks.add(check);
	}

}
