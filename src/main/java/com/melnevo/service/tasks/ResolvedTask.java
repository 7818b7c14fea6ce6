package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.UserInfo;
import com.melnevo.index.task.CodeSnippet;
import com.melnevo.index.task.ETaskResolution;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.FindingIdWithBranch;
import com.melnevo.index.task.Task;
import com.melnevo.index.user.UserAliasLookup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.jspecify.annotations.Nullable;

/** Task with user info for the author, assignee and comments resolved */
@NoIndexValueClass(rationale = "Only used for enhancing the Task in the REST layer")
public class ResolvedTask extends Task {

	private static final long serialVersionUID = 1;

	/** The resolved author of the task */
	@JsonProperty
	private final UserInfo resolvedAuthor;

	/** The resolved assignee of the task */
	@JsonProperty
	private final UserInfo resolvedAssignee;

	/** The resolved user who last updated the task */
	@JsonProperty
	private final UserInfo resolvedUpdatedBy;

	/** The resolved comments */
	@JsonProperty
	private final List<UserResolvedComment> resolvedComments;

	/** Number of open findings in the task */
	@JsonProperty
	private final long openFindingsCount;

	/** Number of resolved findings in the task */
	@JsonProperty
	private final long resolvedFindingsCount;

	/** Number of blacklisted findings in the task */
	@JsonProperty
	private final long blacklistedFindingsCount;

	/**
	 * Copy constructor, resolving the task author, assignee and comments.
	 *
	 * @param task the original task. Note, that changes to the task may not be reflected in this instance.
	 * @param nonBlacklistedFindings the list of findings belonging to the task, that are not blacklisted in the context
	 *                               of the task.
	 * @param blacklistedFindings    the list of findings belonging to the task, that are blacklisted in the context of
	 *                               the task.
	 */
	public ResolvedTask(Task task, UserAliasLookup userAliasLookup,
			List<TrackedFinding> nonBlacklistedFindings,
			List<TrackedFinding> blacklistedFindings) {
		super(task);
		// User names are resolved once here from the copied task; later changes to the original
		// task are not reflected.
		resolvedAuthor = userAliasLookup.resolveUserInfo(getAuthor());
		resolvedAssignee = userAliasLookup.resolveUserInfo(getAssignee());
		resolvedUpdatedBy = userAliasLookup.resolveUserInfo(getUpdatedBy());
		resolvedComments = UserResolvedComment.resolve(getComments(),
				userAliasLookup);
		blacklistedFindingsCount = blacklistedFindings.size();
		// Findings that are no longer alive count as resolved; blacklisted findings are counted
		// separately and never enter this figure.
		resolvedFindingsCount = nonBlacklistedFindings.stream()
				.filter(finding -> !finding.isAlive())
				.count();
		// Open is the remainder of the non-blacklisted findings. For example, 5 non-blacklisted
		// findings of which 2 are dead give 2 resolved and 3 open.
		openFindingsCount = nonBlacklistedFindings.size()
				- resolvedFindingsCount;
	}

	/** Constructor used by Jackson for re-constructing the class when it comes from the JSON API. */
	@JsonCreator
	public ResolvedTask(@JsonProperty int id, @JsonProperty String subject,
			@JsonProperty String author, @JsonProperty String description,
			@JsonProperty String assignee,
			@JsonProperty Long created, @JsonProperty Long updated,
			@JsonProperty ETaskStatus status,
			@JsonProperty ETaskResolution resolution,
			@JsonProperty Collection<FindingIdWithBranch> findings,
			@JsonProperty Collection<String> tags,
			@JsonProperty UserInfo resolvedAuthor,
			@JsonProperty UserInfo resolvedAssignee,
			@JsonProperty UserInfo resolvedUpdatedBy,
			@JsonProperty List<UserResolvedComment> resolvedComments,
			@JsonProperty long openFindingsCount,
			@JsonProperty long resolvedFindingsCount,
			@JsonProperty long blacklistedFindingsCount,
			@JsonProperty Long lastStatusUpdate,
			@JsonProperty Collection<CodeSnippet> codeSnippets,
			@JsonProperty @Nullable String issueTrackerId) {
		// The findings param may be null when this class is constructed via JSON deserialization, so it is replaced by
		// an empty list in that case.
		super(id, subject, author, description, assignee, created,
				updated, status, resolution, Optional.ofNullable(findings)
								.orElse(new ArrayList<>()), tags,
				lastStatusUpdate, codeSnippets, issueTrackerId);
		this.resolvedAuthor = resolvedAuthor;
		this.resolvedAssignee = resolvedAssignee;
		this.resolvedUpdatedBy = resolvedUpdatedBy;
		// A missing comment list from JSON becomes empty so callers need not check for null.
		this.resolvedComments = CollectionUtils.emptyIfNull(resolvedComments);
		// The counts are taken as sent rather than recomputed, because no findings lists are
		// available on this path.
		this.blacklistedFindingsCount = blacklistedFindingsCount;
		this.resolvedFindingsCount = resolvedFindingsCount;
		this.openFindingsCount = openFindingsCount;
	}

	public long getOpenFindingsCount() {
		return openFindingsCount;
	}

	public UserInfo getResolvedAuthor() {
		return resolvedAuthor;
	}

	public UserInfo getResolvedAssignee() {
		return resolvedAssignee;
	}

	public UserInfo getResolvedUpdatedBy() {
		return resolvedUpdatedBy;
	}

	public List<UserResolvedComment> getResolvedComments() {
		return resolvedComments;
	}

	public long getResolvedFindingsCount() {
		return resolvedFindingsCount;
	}

	public long getBlacklistedFindingsCount() {
		return blacklistedFindingsCount;
	}

	/**
	 * Resolves a list of tasks, given the maps from task id to the blacklisted and to the non-blacklisted findings
	 * assigned to each task.
	 *
	 * Note: The ordering of the list of tasks is preserved.
	 */
	public static List<ResolvedTask> resolve(List<? extends Task> tasks,
			UserAliasLookup userAliasLookup,
			Map<Integer, List<TrackedFinding>> taskIdToBlacklistedFindings,
			Map<Integer, List<TrackedFinding>> taskIdToNonBlacklistedFindings) {
		// Mapping keeps the input order, so the result lines up with the given tasks.
		return CollectionUtils.map(tasks, task -> {
			// A task without an entry in either map gets an empty list, which gives zero counts
			// instead of a lookup failure.
			List<TrackedFinding> nonBlacklistedFindings = taskIdToNonBlacklistedFindings.getOrDefault(
					task.getId(), CollectionUtils.emptyList());
			List<TrackedFinding> blacklistedFindings = taskIdToBlacklistedFindings.getOrDefault(
					task.getId(), CollectionUtils.emptyList());
			return new ResolvedTask(task, userAliasLookup,
					nonBlacklistedFindings, blacklistedFindings);
		});
	}

	/**
	 * Java serialization is refused in both directions; this type exists only for JSON output.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// Serialization is not supported, as ResolvedTask is only used in the REST layer.
		SerializationUtils.unsupportedWriteObject(stream);
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		SerializationUtils.unsupportedReadObject(stream);
	}

}
