/*
 * Runs after an analysis run's index update and sends notifications for the scheduling commit.
 * Work-item connector commits are skipped; otherwise the server mail options and the shadow mode
 * flag are read from global storage. Only when mails are activated and shadow mode is off does it
 * build a notification context and run four notifiers, one after another, all sharing one user
 * alias lookup. A storage failure in one notifier is logged and the remaining notifiers still run.
 * The trigger reports itself as parallel, light and unable to cause scheduling conflicts, and adds
 * three stores to its inherited read set.
 */
package com.melnevo.index.notifications;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerResourceCost;
import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.MailSender;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.analysis.trigger.PostRevisionAnalysisTriggerBase;
import com.melnevo.index.notifications.findings.FindingsNotifier;
import com.melnevo.index.notifications.metrics.MetricNotifier;
import com.melnevo.index.notifications.project.ProjectNotifier;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.wia.WiaUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Trigger that is executed after a successful analysis run finished its index
 * update. If the condition for the trigger is fulfilled, notifications are
 * sent.
 */
public class NotificationTrigger extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * If mails are activated and shadow mode is disabled, the notifiers are
	 * executed for the current commit.
	 */
	@Override
	public void execute() throws StorageException {
		CommitDescriptor commit = getSchedulingCommit();
		// For a work-item connector commit the trigger returns before any storage is opened or
		// anything is logged.
		if (WiaUtils.isWorkItemConnectorCommit(commit)) {
			return;
		}

		LOGGER.debug("Executing NotificationTrigger on commit {}", commit);

		GlobalStorageSystem listSystem = indexLayer.openGlobalStorageSystem();

		ServerOptionIndex serverOptionIndex = listSystem.openGlobalIndex(ServerOptionIndex.class);
		MailNotificationOption mailOptions = MailSender.getNotificationOption(serverOptionIndex);

		// Both conditions must hold: with mails activated but shadow mode on, the else branch only
		// logs and nothing is sent.
		if (mailOptions.isMailsActivated && !ShadowModeOption.isShadowModeEnabled(listSystem)) {
			NotificationContext notificationContext = NotificationContext.createNotificationContext(jobDescriptor,
					indexLayer);
			// A null context ends execution silently, without sending anything and without the
			// deactivation log message.
			if (notificationContext != null) {
				executeNotifiers(notificationContext);
			}
		} else {
			LOGGER.debug("Returning from NotificationTrigger silently because it is currently deactivated");
		}
	}

	/** Executes all notifiers on the context. */
	private void executeNotifiers(NotificationContext notificationContext) throws StorageException {
		List<NotifierBase> notifiers = new ArrayList<>();
		// A single lookup instance is passed to every notifier, built from a freshly opened global
		// storage system rather than the one used in execute.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(indexLayer.openGlobalStorageSystem());
		notifiers.add(new FindingsNotifier(notificationContext, userAliasLookup));
		notifiers.add(new ProjectNotifier(notificationContext, userAliasLookup));
		notifiers.add(new MetricNotifier(notificationContext, userAliasLookup));
		notifiers.add(new FindingExclusionRejectionNotifier(notificationContext, userAliasLookup));
		// Notifiers run in insertion order. Catching StorageException inside the loop lets later
		// notifiers run after one fails, but any other exception propagates and skips the
		// remaining notifiers.
		for (NotifierBase notifier : notifiers) {
			try {
				notifier.checkConditionsAndNotify();
			} catch (StorageException e) {
				LOGGER.error("Error while executing notifier", e);
			}
		}
	}

	@Override
	public boolean canCauseSchedulingConflicts() {
		return false;
	}

	@Override
	public Set<String> getReadStores() {
		// The result is the base class's read stores plus these three store names; since it is a
		// Set, names already in the base set appear once.
		return CollectionUtils.unionSet(super.getReadStores(),
				Arrays.asList("repository-log", "commit-alerts", "finding-churn-list"));
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PARALLEL;
	}

	@Override
	public ETriggerResourceCost getResourceCost() {
		return ETriggerResourceCost.LIGHT;
	}

}
