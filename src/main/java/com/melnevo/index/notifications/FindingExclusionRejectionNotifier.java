/*
 * Sends an HTML e-mail to each user whose pending toleration or false-positive request was
 * rejected in the commit being notified about. The constructor opens the staging index and the
 * tracked-findings index, both read at that commit. checkConditionsAndNotify returns early if the
 * project option suppresses mails or if the staged commit info belongs to another commit.
 * Otherwise it groups the rejection events by requestor and by exclusion type, then builds one
 * mail per requestor. A requestor gets no mail if they do not resolve to a user, have no e-mail
 * address, or lack project access.
 */
package com.melnevo.index.notifications;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.core.mail.MailSender;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.user.User;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.FindingExclusionApprovalOption;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.user.UserAliasLookup;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Sends a mail if information about an occurred review rejection is available and not suppressed (see {@link FindingExclusionApprovalOption}).
 */
public class FindingExclusionRejectionNotifier extends NotifierBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Builds finding-detail and file links from the configured base URL, the project's primary
	 * public id and the notified commit.
	 */
	private final MelnevoCommitLinkProvider melnevoLinkProvider;

	/**
	 * Read at the notified commit; its commit info carries the blacklist events that this notifier
	 * scans for rejections.
	 */
	private final FindingBlacklistStagingIndex findingBlacklistStagingIndex;
	/**
	 * Used to turn a finding id from a blacklist info into the tracked finding's message and
	 * location for the mail body.
	 */
	private final TrackedFindingsByIdIndex findingsByIdIndex;

	public FindingExclusionRejectionNotifier(NotificationContext notificationContext, UserAliasLookup userAliasLookup) throws StorageException {
		super(notificationContext, userAliasLookup);

		String baseUrl = BaseUrlOption.getBaseUrl(notificationContext.getGlobalStorageSystem());
		this.melnevoLinkProvider = new MelnevoCommitLinkProvider(baseUrl, notificationContext.getPrimaryPublicId(),
				notificationContext.getCommit().toUnresolvedCommitDescriptor());

		// Both indexes are pinned with HistoryAccessOption.readCommit to the same commit, so the
		// events and the findings they point to come from one state of the project.
		this.findingBlacklistStagingIndex = notificationContext.getProjectStorageSystem()
				.openProjectIndex(FindingBlacklistStagingIndex.class, HistoryAccessOption.readCommit(notificationContext.getCommit()));
		this.findingsByIdIndex = notificationContext.getIndexLayer()
				.openProjectIndex(notificationContext.getInternalId(), TrackedFindingsByIdIndex.class, HistoryAccessOption.readCommit(notificationContext.getCommit()));
	}

	@Override
	public void checkConditionsAndNotify() throws StorageException {
		// Checked before any index read, so nothing is scanned or sent when the project option
		// turns mails off.
		if (areNotificationsSuppressed()) {
			return;
		}

		FindingBlacklistCommit commitInfo = findingBlacklistStagingIndex.getCommitInfo();

		// With no staged commit info, or with info recorded for a different commit, there are no
		// rejections for this commit and the method ends silently.
		if (commitInfo == null || !notificationContext.getCommit().equals(commitInfo.getCommit())) {
			return;
		}

		// Keyed by the requestor string from each blacklist info, so one person with both kinds of
		// rejections gets a single combined mail.
		ListMap<String, FindingBlacklistInfo> rejectedTolerationsByRequestor = new ListMap<>();
		ListMap<String, FindingBlacklistInfo> rejectedFalsePositivesByRequestor = new ListMap<>();

		// Only events whose extended type is REJECTION reach collectRejection, which then sorts
		// each one into the map for its exclusion type.
		commitInfo.getBlacklistEvents()
				.stream()
				.filter(FindingExclusionRejectionNotifier::isRejection)
				.forEach(event -> collectRejection(event, rejectedTolerationsByRequestor, rejectedFalsePositivesByRequestor));

		// A mail failure is rethrown as StorageException; because it escapes the requestor loop,
		// requestors after the failing one are not mailed in this call.
		try {
			processRejectionsByRequestor(rejectedTolerationsByRequestor, rejectedFalsePositivesByRequestor);
		} catch (MailSender.MailException e) {
			throw new StorageException(
					"Error sending mail for finding exclusion rejection notification: " + e, e);
		}
	}

	private boolean areNotificationsSuppressed() throws StorageException {
		// The option index is opened with a null history option rather than at the notified
		// commit.
		ProjectOptionIndex projectOptionIndex = notificationContext.getProjectStorageSystem()
				.openProjectIndex(ProjectOptionIndex.class, null);
		return FindingExclusionApprovalOption.getInstance(projectOptionIndex).shouldSuppressMailNotifications();
	}

	private void processRejectionsByRequestor(ListMap<String, FindingBlacklistInfo> rejectedTolerationsByRequestor,
											  ListMap<String, FindingBlacklistInfo> rejectedFalsePositivesByRequestor)
			throws StorageException, MailSender.MailException {

		// The union of keys visits each requestor once, even if they appear in both maps.
		HashSet<String> requestors = CollectionUtils.unionSet(rejectedTolerationsByRequestor.getKeys(),
				rejectedFalsePositivesByRequestor.getKeys());

		for (String requestor : requestors) {
			Optional<User> resolvedUser = userAliasLookup.resolveUser(requestor);

			if (resolvedUser.isEmpty()) {
				LOGGER.info("Skipping notification e-mail for user not existing in Melnevo: {}", requestor);
				continue;
			}

			String emailAddress = resolvedUser.get().getEmailAddress();
			// Both null and empty addresses are skipped, with a warning instead of the info-level
			// log used for unknown users.
			if (StringUtils.isEmpty(emailAddress)) {
				LOGGER.warn("Could not send notification e-mail due to missing e-mail address for user: {}", requestor);
				continue;
			}

			// Permission is checked against the primary public project id, so a mail is never sent
			// about a project the user cannot open.
			if (!mayAccessProject(resolvedUser.get(), notificationContext.getPrimaryPublicId())) {
				LOGGER.info("Skipping notification e-mail for user {} due to missing permission for project {}",
						requestor, notificationContext.getProjectReadableName());
				continue;
			}

			// getCollectionOrEmpty supplies an empty collection for the kind a requestor has none
			// of, and the greeting and subject wording depend on that emptiness.
			sendNotificationMail(emailAddress, rejectedTolerationsByRequestor.getCollectionOrEmpty(requestor),
					rejectedFalsePositivesByRequestor.getCollectionOrEmpty(requestor), resolvedUser.get());
		}
	}

	private void sendNotificationMail(String emailAddress, Collection<FindingBlacklistInfo> rejectedTolerations,
									  Collection<FindingBlacklistInfo> rejectedFalsePositives, User requestor) throws StorageException, MailSender.MailException {
		StringBuilder mailContent = new StringBuilder();

		// The body is assembled in order: greeting, which opens a <ul>, then one item per
		// rejection (tolerations before false positives), then the closing </ul> and footer.
		appendStartOfMail(requestor.getFullName(), mailContent, rejectedTolerations, rejectedFalsePositives);

		processBlacklistInfos(rejectedTolerations, mailContent, requestor);
		processBlacklistInfos(rejectedFalsePositives, mailContent, requestor);

		// Closes the list opened at the end of appendStartOfMail.
		mailContent.append("</ul>");
		mailContent.append("If you have any questions, please get in touch with the reviewer.<br><br>");
		mailContent.append("<i>This e-mail was automatically generated by Melnevo.</i>");

		String subject = getMailSubject(rejectedTolerations, rejectedFalsePositives);

		notificationContext.getMailSender().sendHtmlMail(List.of(emailAddress), subject, mailContent.toString(), notificationContext.getGlobalStorageSystem());
	}

	/**
	 * Each requestor comes from a map key, so at least one collection is non-empty. Example: one
	 * toleration and two false positives give "Your following pending toleration/false positives
	 * in the Melnevo project <b>P</b> have been rejected:".
	 */
	private void appendStartOfMail(String userFullName, StringBuilder mailContent, Collection<FindingBlacklistInfo> rejectedTolerations, Collection<FindingBlacklistInfo> rejectedFalsePositives) {
		mailContent.append("Hello " + escapeHtml(userFullName) + ",<br><br>");
		mailContent.append("Your following pending ");
		if (rejectedTolerations.isEmpty()) {
			mailContent.append(getFalsePositivesLabel(rejectedFalsePositives) + " ");
		} else if (rejectedFalsePositives.isEmpty()) {
			mailContent.append(getTolerationsLabel(rejectedTolerations) + " ");
		} else {
			mailContent.append(getTolerationsLabel(rejectedTolerations) + "/" + getFalsePositivesLabel(rejectedFalsePositives) + " ");
		}
		// The verb is plural when the combined count exceeds one, so a single toleration alone
		// yields "has".
		String hasBeen = (rejectedFalsePositives.size() + rejectedTolerations.size()) > 1 ? "have" : "has";
		mailContent.append(String.format("in the Melnevo project <b>%s</b> %s been rejected:<br><ul>",
				escapeHtml(notificationContext.getProjectReadableName()), hasBeen));
	}

	/**
	 * Singular for a size of one or less; callers only pass a collection here when it is
	 * non-empty.
	 */
	private static String getFalsePositivesLabel(Collection<FindingBlacklistInfo> rejectedFalsePositives) {
		return rejectedFalsePositives.size() > 1 ? "false positives" : "false positive";
	}

	private static String getTolerationsLabel(Collection<FindingBlacklistInfo> rejectedTolerations) {
		return rejectedTolerations.size() > 1 ? "tolerations" : "toleration";
	}

	/**
	 * Follows the same three cases as the greeting; for example two tolerations and no false
	 * positives give "Pending tolerations rejected".
	 */
	private static @NonNull String getMailSubject(Collection<FindingBlacklistInfo> rejectedTolerations,
												  Collection<FindingBlacklistInfo> rejectedFalsePositives) {
		if (rejectedTolerations.isEmpty()) {
			return "Pending " + getFalsePositivesLabel(rejectedFalsePositives) + " rejected";
		}
		if (rejectedFalsePositives.isEmpty()) {
			return "Pending " + getTolerationsLabel(rejectedTolerations) + " rejected";
		}
		return "Pending " + getTolerationsLabel(rejectedTolerations) + "/" + getFalsePositivesLabel(rejectedFalsePositives) + " rejected";
	}

	/**
	 * collectRejection stores only infos whose state is Rejected, so every entry passes this
	 * pattern match; the match also extracts the reviewer and the rationale.
	 */
	private void processBlacklistInfos(Collection<FindingBlacklistInfo> blacklistInfos, StringBuilder mailContent, User requestor) {
		blacklistInfos.forEach(blacklistInfo -> {
			if (blacklistInfo.getApprovalState() instanceof FindingBlacklistInfo.IApprovalState.Rejected rejected) {
				String by = rejected.by();
				String rationale = rejected.rationale();
				appendRejectionInformation(mailContent, blacklistInfo, by, rationale, requestor);
			}
		});
	}

	/**
	 * A finding that is missing or fails to load does not abort the mail; that entry falls back to
	 * a short line with only the id and the rationale.
	 */
	private void appendRejectionInformation(StringBuilder mailContent, FindingBlacklistInfo blacklistInfo,
											String rejectedByUsername, String rationale, User requestor) {
		try {
			TrackedFinding finding = findingsByIdIndex.getFinding(blacklistInfo.getFindingId());
			if (finding != null) {
				appendRejectedFindingContent(mailContent, blacklistInfo, rejectedByUsername, rationale, finding, requestor);
			} else {
				LOGGER.error("Could not resolve finding with id '{}'",
						blacklistInfo.getFindingId());
				appendRejectionInformationForUnresolvedFinding(blacklistInfo, rationale, mailContent);
			}
		} catch (StorageException ex) {
			LOGGER.error("Error fetching finding: {}", blacklistInfo.getFindingId(), ex);
			appendRejectionInformationForUnresolvedFinding(blacklistInfo, rationale, mailContent);
		}
	}

	/**
	 * Emits one <li> per finding with a nested list of link, date, location, reviewer and
	 * rationale; all dynamic text goes through escapeHtml.
	 */
	private void appendRejectedFindingContent(StringBuilder mailContent, FindingBlacklistInfo blacklistInfo, String rejectedByUsername, String rationale, TrackedFinding finding, User requestor) throws StorageException {
		mailContent.append("<li>" + escapeHtml(finding.getMessage()));
		mailContent.append("<ul>");
		mailContent.append(String.format("<li>Link: <a href=\"%s\">View the finding</a></li>",
				escapeHtml(melnevoLinkProvider.createFindingsDetailLink(blacklistInfo.getFindingId()))));
		// Any type other than FALSE_POSITIVE is labelled "Toleration".
		mailContent.append(String.format("<li>%s date: %s</li>",
				blacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE ? "False positive" : "Toleration",
				DateTimeUtils.getUiFormattedDateString(blacklistInfo.getTimestamp())));
		// Defaults to a link to the whole file and is replaced by a line-range link when the
		// location is a TextRegionLocation, using its raw start and end lines.
		String locationLink = melnevoLinkProvider.createLinkToFile(finding.getLocation().getUniformPath());
		if (finding.getLocation() instanceof TextRegionLocation textRegionLocation) {
			locationLink = melnevoLinkProvider.createLinkToFile(finding.getLocation().getUniformPath(),
					new LineBasedRegion(textRegionLocation.getRawStartLine(), textRegionLocation.getRawEndLine()));
		}
		mailContent.append(String.format("<li>Location: <a href=\"%s\">%s</a></li>", escapeHtml(locationLink),
				escapeHtml(finding.getLocationString())));

		appendReviewerInformation(mailContent, rejectedByUsername, requestor);

		// A null or empty rationale is replaced by fixed italic markup, which is appended
		// unescaped, unlike user text.
		mailContent.append(String.format("<li>Rejection rationale: %s</li>",
				StringUtils.isEmpty(rationale) ? "<i>no rationale given</i>" : escapeHtml(rationale)));
		mailContent.append("</ul>");
		mailContent.append("</li>");
	}

	/**
	 * The reviewer's e-mail is shown only if the requestor may see that user in this project.
	 * Otherwise the username is appended when it differs from the resolved full name. For example,
	 * username abc resolving to "Abc Def" renders as "Abc Def(abc)".
	 */
	private void appendReviewerInformation(StringBuilder mailContent, String rejectedByUsername, User requestor) throws StorageException {
		String rejectedByFullName = userAliasLookup.resolveUserFullName(rejectedByUsername);
		String reviewerHtml = escapeHtml(rejectedByFullName);
		if (mayAccessUser(requestor, notificationContext.getPrimaryPublicId(), rejectedByUsername)) {
			Optional<User> rejectedByUser = userAliasLookup.resolveUser(rejectedByUsername);
			if (rejectedByUser.isPresent()) {
				// Escaped once and reused both inside the mailto href and as the visible link
				// text.
				String rejectedByEmailAddress = escapeHtml(rejectedByUser.get().getEmailAddress());
				reviewerHtml = reviewerHtml + " (<a href=\"mailto:" + rejectedByEmailAddress + "\">" + rejectedByEmailAddress + "</a>)";
			}
		} else if (!rejectedByFullName.equals(rejectedByUsername)) {
			reviewerHtml = reviewerHtml + "(" + escapeHtml(rejectedByUsername) + ")";
		}
		mailContent.append(String.format("<li>Reviewer: %s</li>", reviewerHtml));
	}

	private static void appendRejectionInformationForUnresolvedFinding(FindingBlacklistInfo blacklistInfo,
																	   String rationale, StringBuilder mailContent) {
		// String.valueOf turns the finding id into text whatever its type; a null rationale comes
		// back as null from escapeHtml and is formatted as "null".
		mailContent.append(String.format("Finding exclusion for %s with rationale %s\n",
				escapeHtml(String.valueOf(blacklistInfo.getFindingId())), escapeHtml(rationale)));
	}

	/**
	 * Escapes the five HTML-significant characters so user text cannot change the markup, for
	 * example "a<b" becomes "a&lt;b". A null input returns null, which String.format then renders
	 * as "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&' -> escaped.append("&amp;");
				case '<' -> escaped.append("&lt;");
				case '>' -> escaped.append("&gt;");
				case '"' -> escaped.append("&quot;");
				case '\'' -> escaped.append("&#39;");
				default -> escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private static boolean isRejection(FindingBlacklistEvent findingBlacklistEvent) {
		// Other extended change types are not reported by this notifier.
		return findingBlacklistEvent.getExtendedType() == FindingBlacklistEvent.EExtendedBlacklistChangeType.REJECTION;
	}

	/**
	 * Events without a blacklist info are skipped. Only infos in the Rejected state are kept,
	 * grouped under their requesting user. A type other than TOLERATION or FALSE_POSITIVE throws
	 * IllegalStateException out of the stream, ending checkConditionsAndNotify before any mail is
	 * sent.
	 */
	private static void collectRejection(FindingBlacklistEvent blacklistEvent,
										 ListMap<String, FindingBlacklistInfo> rejectedTolerationsByRequestor,
										 ListMap<String, FindingBlacklistInfo> rejectedFalsePositivesByRequestor) {
		if (blacklistEvent.getBlacklistInfo().isEmpty()) {
			return;
		}
		FindingBlacklistInfo blacklistInfo = blacklistEvent.getBlacklistInfo().get();
		if (blacklistInfo.getApprovalState() instanceof FindingBlacklistInfo.IApprovalState.Rejected) {
			switch (blacklistInfo.getType()) {
				case TOLERATION -> rejectedTolerationsByRequestor.add(blacklistInfo.getUser(), blacklistInfo);
				case FALSE_POSITIVE -> rejectedFalsePositivesByRequestor.add(blacklistInfo.getUser(), blacklistInfo);
				default -> throw new IllegalStateException("Unexpected blacklist type: " + blacklistInfo.getType());
			}
		}
	}
}
