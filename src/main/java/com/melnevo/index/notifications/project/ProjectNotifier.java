/*
 * Evaluates every stored ProjectNotificationRule against the notification context; this class
 * applies no per-project filter. Each rule is validity-checked first. For a violated rule, its
 * named users and the members of its named groups are resolved into one map keyed by username, and
 * each entry receives one notifyAboutViolation call. Rule errors are logged and the loop moves on
 * to the next rule.
 */
package com.melnevo.index.notifications.project;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.index.notifications.InvalidNotificationRuleException;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.NotifierBase;
import com.melnevo.index.user.UserAliasLookup;

/**
 * Mails the recipients (users and members of groups) of the {@link ProjectNotificationRule}s that are violated at
 * the notified commit.
 */
public class ProjectNotifier extends NotifierBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public ProjectNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	@Override
	public void checkConditionsAndNotify() throws StorageException {
		for (ProjectNotificationRules rules : notificationContext.getGlobalStorageSystem()
				.openGlobalIndex(ProjectNotificationRulesIndex.class).getAllRules()) {
			for (ProjectNotificationRule rule : rules.getRules()) {
				try {
					// Validation runs before matches, so an invalid rule throws and is caught
					// below without being evaluated.
					rule.checkValidity();
					NotificationThresholdViolationInfo info = rule.matches(notificationContext);
					if (info.isViolated()) {
						// Because recipients are de-duplicated per rule, a user who is listed
						// directly and also belongs to a recipient group is notified once for this
						// rule. The same user can still be notified again by a different rule.
						for (User recipient : collectRecipients(rule).values()) {
							notifyAboutViolation(recipient, rule.getRuleName(), info);
						}
					}
				} catch (InvalidNotificationRuleException | MetricThresholdConfigurationException e) {
					// This covers both invalid rules and threshold configuration errors; either
					// way the rule is skipped with a warning that names it.
					LOGGER.warn("Could not evaluate notification rule '" + rule.getRuleName() + "'", e);
				}
			}
		}
	}

	/** Returns the recipient users and the members of the recipient groups, by user name. */
	private Map<String, User> collectRecipients(ProjectNotificationRule rule) throws StorageException {
		// Insertion order is kept, so direct recipients come first, followed by group members in
		// group order.
		Map<String, User> recipients = new LinkedHashMap<>();
		for (String userName : rule.getRecipientUsers()) {
			addRecipient(userName, recipients);
		}
		UserGroupIndex groupIndex = notificationContext.getGlobalStorageSystem().openGlobalIndex(UserGroupIndex.class);
		for (String groupName : rule.getRecipientGroups()) {
			UserGroup group = groupIndex.getUserGroup(groupName);
			// An unknown group is logged and skipped, and the remaining groups are still expanded.
			if (group == null) {
				LOGGER.warn("Recipient group {} of notification rule '{}' does not exist", groupName,
						rule.getRuleName());
				continue;
			}
			for (String userName : group.getUserNames()) {
				addRecipient(userName, recipients);
			}
		}
		return recipients;
	}

	private void addRecipient(String userName, Map<String, User> recipients) {
		Optional<User> user = userAliasLookup.resolveUser(userName);
		if (user.isPresent()) {
			// The key is the resolved username, not the given name. Two names that resolve to the
			// same user therefore collapse into one entry, and the first one added wins.
			recipients.putIfAbsent(user.get().getUsername(), user.get());
		} else {
			// Names that do not resolve to a user are dropped with an info message rather than
			// failing the rule.
			LOGGER.info("Skipping notification e-mail for user not existing in Melnevo: {}", userName);
		}
	}
}
