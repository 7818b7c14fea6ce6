package com.melnevo.index.notifications;

/** A rule whose violation at an analyzed commit is notified by mail. */
public interface INotificationRule {

	/** Returns the name of the rule as shown to users. */
	String getRuleName();
}
