/*
 * Builds and sends one mail per notified commit to that commit's author, covering the findings the
 * commit added and the commit alerts raised for it. The commit, the project name and the storage
 * systems all come from the shared notificationContext. checkConditionsAndNotify reads the finding
 * churn and commit alert indexes, and stops unless at least one of them has something to report.
 * It then resolves the commit's log entry and author, builds an HTML body with createMailContent,
 * and hands the subject and body to notifyUser from the base class.
 */
package com.melnevo.index.notifications.findings;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.user.User;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotifierBase;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.user.UserAliasLookup;

/**
 * Mails the author of the notified commit about the findings the commit added and the commit alerts raised for it.
 */
public class FindingsNotifier extends NotifierBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The number of findings listed in a mail; the others are only counted. */
	private static final int MAX_LISTED_FINDINGS = 20;

	/** Constructor. */
	public FindingsNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) {
		super(notificationContext, userAliasLookup);
	}

	/**
	 * The order of steps matters: the log entry and the author are only looked up once there is
	 * something to report. A commit with neither a churn entry nor an alert entry produces no mail
	 * and no log message.
	 */
	@Override
	public void checkConditionsAndNotify() throws StorageException {
		ProjectStorageSystem storage = notificationContext.getProjectStorageSystem();
		// A missing churn entry (null) leaves addedFindings as a fresh empty list, so the code
		// below never has to handle null.
		FindingChurnList churn = storage.openProjectIndex(FindingChurnListIndex.class, null)
				.getEntry(notificationContext.getCommit());
		List<TrackedFinding> addedFindings = new ArrayList<>();
		if (churn != null) {
			addedFindings.addAll(churn.getAddedFindings());
		}
		CommitAlerts alerts = storage.openProjectIndex(CommitAlertIndex.class, null)
				.getEntry(notificationContext.getCommit());
		// A missing alert entry becomes an immutable empty list, so both inputs to the emptiness
		// check below are non-null.
		List<CommitAlert> commitAlerts = alerts == null ? List.of() : alerts.getCommitAlerts();
		// Mail is sent when either list is non-empty, so a commit that only raised alerts still
		// gets one.
		if (addedFindings.isEmpty() && commitAlerts.isEmpty()) {
			return;
		}

		RepositoryLogEntryAggregate logEntry = storage.openProjectIndex(RepositoryLogIndex.class, null)
				.getEntry(notificationContext.getCommit());
		// Without a repository log entry there is no revision or author to address, so the
		// notifier returns silently.
		if (logEntry == null) {
			return;
		}
		Optional<User> author = userAliasLookup.resolveAuthorOf(logEntry);
		// An author who cannot be resolved to a user is logged at info level and skipped.
		if (author.isEmpty()) {
			LOGGER.info("Skipping notification e-mail for author not existing in Melnevo: {}", logEntry.getAuthor());
			return;
		}
		// The subject names the revision and the readable project name. Calling author.get() is
		// valid here because the empty case returned above.
		notifyUser(author.get(), "Your commit " + logEntry.getRevision() + " in "
				+ notificationContext.getProjectReadableName() + " added findings",
				createMailContent(author.get(), logEntry, addedFindings, commitAlerts));
	}

	/**
	 * Every text taken from users, the repository or findings goes through htmlEscape before it is
	 * appended, and so do the generated link URLs inside href attributes. The only exceptions are
	 * the literal markup and the numeric counts.
	 */
	private String createMailContent(User author, RepositoryLogEntryAggregate logEntry,
			List<TrackedFinding> addedFindings, List<CommitAlert> commitAlerts) throws StorageException {
		String baseUrl = BaseUrlOption.getBaseUrl(notificationContext.getGlobalStorageSystem());
		// When the configured base URL is empty, linkProvider stays null and the mail has no View
		// links at all.
		MelnevoCommitLinkProvider linkProvider = StringUtils.isEmpty(baseUrl) ? null
				: new MelnevoCommitLinkProvider(baseUrl, notificationContext.getPrimaryPublicId(),
						notificationContext.getCommit().toUnresolvedCommitDescriptor());

		StringBuilder content = new StringBuilder();
		content.append("Hello ").append(htmlEscape(author.getFullName())).append(",<br><br>");
		content.append("your commit <b>").append(htmlEscape(logEntry.getRevision()))
				.append("</b> in the Melnevo project <b>")
				.append(htmlEscape(notificationContext.getProjectReadableName())).append("</b>");
		// The else branch can only be reached when addedFindings is empty. Because
		// checkConditionsAndNotify returns when both lists are empty, commitAlerts is then
		// non-empty, which is what the sentence there claims.
		if (!addedFindings.isEmpty()) {
			content.append(" added ").append(addedFindings.size()).append(" finding(s):<ul>");
			// Math.min keeps subList within bounds. For example, 7 findings lists all 7, while 25
			// findings lists the first 20 in list order.
			for (TrackedFinding finding : addedFindings.subList(0, Math.min(MAX_LISTED_FINDINGS, addedFindings.size()))) {
				content.append("<li>").append(htmlEscape(finding.getMessage())).append(" (")
						.append(htmlEscape(finding.getLocationString())).append(")");
				if (linkProvider != null) {
					content.append(" <a href=\"").append(htmlEscape(linkProvider.createFindingsDetailLink(finding.getId())))
							.append("\">View</a>");
				}
				content.append("</li>");
			}
			// The remainder line appears only above the limit. With 25 findings it reads "and 5
			// more"; with exactly 20 it is omitted.
			if (addedFindings.size() > MAX_LISTED_FINDINGS) {
				content.append("<li>and ").append(addedFindings.size() - MAX_LISTED_FINDINGS).append(" more</li>");
			}
			content.append("</ul>");
		} else {
			content.append(" raised commit alerts.<br>");
		}
		// Unlike findings, commit alerts are listed without a cap.
		if (!commitAlerts.isEmpty()) {
			content.append("Commit alerts:<ul>");
			for (CommitAlert alert : commitAlerts) {
				content.append("<li>").append(htmlEscape(alert.getMessage())).append("</li>");
			}
			content.append("</ul>");
		}
		// The commit link follows both lists and depends on the same base-URL check as the
		// per-finding links.
		if (linkProvider != null) {
			content.append("<a href=\"").append(htmlEscape(linkProvider.createCommitDetailsLink()))
					.append("\">View the commit</a><br><br>");
		}
		content.append("<i>This e-mail was automatically generated by Melnevo.</i>");
		return content.toString();
	}
}
