package com.melnevo.index.commit_alert;

import java.io.Serializable;

/** The details of a {@link CommitAlert}, e.g. the locations an alert refers to; stored with the alert. */
public interface ICommitAlertContext extends Serializable {
	// the kinds of context provide their own details
}
