/*
 * Shared base for the GitHub synchronizers. Subclasses set gitHubClient in init and supply the
 * repository identifier. retrieveUpdatedItems then fetches issues changed since a lower bound and
 * converts each into a MelnevoIssue. The strategy object is injected as step parameters and
 * returned by getStrategy. Timestamps are kept as epoch milliseconds internally and passed to the
 * client as ISO offset date-time strings.
 */
package com.melnevo.index.issues.github;

import com.melnevo.commons.service.client.ServiceCallException;
import org.solmerio.engine.index.core.annotations.StepParameterObject;
import com.melnevo.core.authenticate.github.dto.GitHubUser;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeSynchronizerStrategy;
import com.melnevo.index.issues.WorkItemChangeSynchronizerBase;
import com.melnevo.index.issues.github.client.GitHubIssueClient;
import com.melnevo.index.issues.github.client.model.GitHubIssue;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Base Class for synchronizing work items from GitHub with Melnevo.
 */
public abstract class GitHubIssueChangeSynchronizerBase extends WorkItemChangeSynchronizerBase<MelnevoIssue> {

	@StepParameterObject
	private final IWorkItemChangeSynchronizerStrategy.Issues changeSynchronizerStrategy = new IWorkItemChangeSynchronizerStrategy.Issues();

	/**
	 * Null until a subclass's init assigns it; retrieveUpdatedItems depends on it being set.
	 */
	protected GitHubIssueClient gitHubClient;

	@Override
	protected IWorkItemChangeSynchronizerStrategy<MelnevoIssue> getStrategy() {
		return changeSynchronizerStrategy;
	}

	/**
	 * Adds type mappings for standard fields.
	 */
	protected void determineStandardFieldTypeMappings() {
		// Keys are GitHub issue JSON field names; only created_at and updated_at are typed as
		// dates.
		addFieldTypeMapping("title", EKeyedObjectType.STRING);
		addFieldTypeMapping("assignee", EKeyedObjectType.STRING);
		addFieldTypeMapping("body", EKeyedObjectType.STRING);
		addFieldTypeMapping("created_at", EKeyedObjectType.DATE); // format: 2017-11-17T12:30:08.000Z
		addFieldTypeMapping("updated_at", EKeyedObjectType.DATE); // format: 2017-11-17T12:30:08.000Z
		addFieldTypeMapping("state", EKeyedObjectType.STRING);
	}

	/**
	 * Negative values are clamped to 0, and 0 is replaced by one day in milliseconds. For example,
	 * -5 becomes 0 and then 86400000, which is formatted in the JVM's default zone with
	 * ISO_OFFSET_DATE_TIME.
	 */
	private static String getFormattedLastScanTimestamp(long lastScanTimestamp) {
		lastScanTimestamp = Math.max(lastScanTimestamp, 0);
		if (lastScanTimestamp == 0) { // 0 is the initial value when the slot was newly created
			lastScanTimestamp = Duration.ofDays(1).toMillis();
		}
		Instant lastScanInstant = Instant.ofEpochMilli(lastScanTimestamp);
		OffsetDateTime lastScanTime = OffsetDateTime.ofInstant(lastScanInstant, ZoneId.systemDefault());
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(lastScanTime);
	}

	/**
	 * The issue number serves as the id and as the '/issues/<number>' suffix on the connector URL.
	 * The updated time is raised to at least lowerBoundary, so an issue updated at 1000 with
	 * lowerBoundary 5000 reports 5000. The closed flag comes from whether closedAt is present, not
	 * from state.
	 */
	private MelnevoIssue convertIssue(GitHubIssue issue, long lowerBoundary) {
		String issueId = Long.toString(issue.number());
		String issueUrl = getUrl() + "/issues/" + issueId;
		String assignee = getLoginName(issue.assignee());
		String author = getLoginName(issue.user());

		return new MelnevoIssue(new MelnevoIssueId(connectorId, issueId), issue.title(), assignee, author,
				issue.body(), parseTimestamp(issue.createdAt()), Math.max(parseTimestamp(issue.updatedAt()), lowerBoundary),
				issue.state(), issue.closedAt() != null, issueUrl, Collections.emptyList(), Collections.emptyList(),
				null);
	}

	/**
	 * Instant.parse accepts only ISO instants and throws DateTimeParseException otherwise, a
	 * runtime exception that retrieveUpdatedItems rethrows unchanged.
	 */
	private static Long parseTimestamp(String timestamp) {
		return Instant.parse(timestamp).toEpochMilli();
	}

	private static String getLoginName(@Nullable GitHubUser user) {
		// A missing user maps to an empty string rather than null.
		if (user == null) {
			return "";
		}
		return user.getLogin();
	}

	@Override
	protected WorkItemUpdateResult<MelnevoIssue> retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp, long onlyItemsChangedAfterTimestamp)
			throws BugTrackerException, StorageException {
		WorkItemUpdateResult.Builder<MelnevoIssue> resultBuilder = resultBuilder();
		// The later of the two timestamps wins; if both are 0, the formatter substitutes its
		// one-day default.
		long minimumChangeTimestamp = Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp);
		String updatedAfter = getFormattedLastScanTimestamp(minimumChangeTimestamp);

		try {
			// The stream starts from a one-element list, and the lambda calls
			// getRepositoryIdentifier again instead of using the element, so exactly one getIssues
			// request is made.
			IStreamWithException<MelnevoIssue, Exception> e = IStreamWithException.of(List.of(getRepositoryIdentifier()))
					.withException(Exception.class)
					.flatMap(repositoryIdentifiers -> gitHubClient.getIssues(getRepositoryIdentifier(), updatedAfter))
					.map(issue -> convertIssue(issue, startTimestamp));
			// Each converted issue is added to the result builder in stream order.
			e.forEach(resultBuilder::addItem);
			return resultBuilder.build();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Error retrieving issues: " + e.getMessage(), e);
		} catch (StorageException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError("Unexpected Exception", e);
		}
	}

	/**
	 * Get the repository id.
	 */
	protected abstract PlatformRepositoryIdentifier getRepositoryIdentifier();
}
