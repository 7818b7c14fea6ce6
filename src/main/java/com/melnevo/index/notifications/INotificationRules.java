package com.melnevo.index.notifications;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A list of notification rules as stored in an index. */
public interface INotificationRules<R extends INotificationRule> {

	/** Returns all rules. */
	UnmodifiableList<R> getRules();
}
