/*
 * Loads every stored MetricNotificationRules list and keeps the rules whose project name matches
 * one of the context's public project ids. Each kept rule is evaluated against the notification
 * context. For a violated rule, the rule's current user is re-resolved by username and passed to
 * notifyAboutViolation from the base class. A rule that throws InvalidNotificationRuleException is
 * logged and skipped, so the remaining rules are still checked.
 */
package com.melnevo.index.notifications.metrics;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.user.User;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.NotifierBase;
import com.melnevo.index.user.UserAliasLookup;

/**
 * Mails the users whose {@link MetricNotificationRule}s for the project of the context are violated at the notified
 * commit.
 */
public class MetricNotifier extends NotifierBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public MetricNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	@Override
	public void checkConditionsAndNotify() throws StorageException {
		for (MetricNotificationRules rules : notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(MetricNotificationRulesIndex.class).getAllRules()) {
			for (MetricNotificationRule rule : rules.getRules()) {
				// Rules for other projects are skipped before evaluation, so they are never
				// matched against this context.
				if (!isRuleForProject(rule)) {
					continue;
				}
				try {
					NotificationThresholdViolationInfo info = rule.matches(notificationContext);
					if (info.isViolated()) {
						// Re-resolving by username picks up the user as currently known to the
						// lookup. If the name no longer resolves, the user object stored in the
						// rule is used instead.
						User user = userAliasLookup.resolveUser(rule.getCurrentUser().getUsername())
								.orElse(rule.getCurrentUser());
						notifyAboutViolation(user, rule.getRuleName(), info);
					}
				} catch (InvalidNotificationRuleException e) {
					// The exception is caught per rule, so one invalid rule does not abort the
					// loops.
					LOGGER.warn(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Compares the string form of each public id with the rule's project name and returns true on
	 * the first equal one. An empty id list yields false.
	 */
	private boolean isRuleForProject(MetricNotificationRule rule) {
		for (PublicProjectId publicId : notificationContext.getPublicIds()) {
			if (publicId.toString().equals(rule.getProjectName())) {
				return true;
			}
		}
		return false;
	}
}
