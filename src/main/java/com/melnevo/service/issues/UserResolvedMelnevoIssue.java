package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.MelnevoIssue;
import com.melnevo.core.user.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Wraps a {@link MelnevoIssue} and adds fields for the resolved users based on the given {@link UserAliasLookup}.
 */
@ExportToTypeScript
public class UserResolvedMelnevoIssue extends MelnevoIssue {

	private static final long serialVersionUID = 1L;

	/** The assignee from {@link MelnevoIssue#assignee} resolved by a {@link UserAliasLookup}. */
	@JsonProperty("resolvedAssignee")
	private final User resolvedAssignee;

	/** The author from {@link MelnevoIssue#author} resolved by a {@link UserAliasLookup}. */
	@JsonProperty("resolvedAuthor")
	private final User resolvedAuthor;

	/**
	 * Constructs a new {@link UserResolvedMelnevoIssue} using the information of the wrapped {@link MelnevoIssue},
	 * resolving and sanitizing the user fields using the given {@link UserAliasLookup}.
	 */
	public UserResolvedMelnevoIssue(MelnevoIssue issue, UserAliasLookup userAliasLookup) {
		// The copy constructor runs first, so getAssignee and getAuthor below read the wrapped
		// issue's values.
		super(issue);
		// The resolved users are sanitized by the lookup before they are stored and serialized.
		this.resolvedAssignee = userAliasLookup.resolveUserAndSanitize(getAssignee());
		this.resolvedAuthor = userAliasLookup.resolveUserAndSanitize(getAuthor());
	}

	/**
	 * Creates {@link UserResolvedMelnevoIssue}s for the given {@link MelnevoIssue}, using the given
	 * {@link UserAliasLookup} to resolve users.
	 * 
	 * @return new {@link MelnevoIssue}s with resolved users
	 */
	public static List<MelnevoIssue> resolveUsers(List<? extends MelnevoIssue> issues,
			UserAliasLookup userAliasLookup) {
		// Null entries stay null at the same position, so the result has the same size and order
		// as the input.
		return issues.stream().map(issue -> createIssue(issue, userAliasLookup)).collect(Collectors.toList());
	}

	/**
	 * Creates a {@link UserResolvedMelnevoIssue} for the given {@link MelnevoIssue}, using the given
	 * {@link UserAliasLookup} to resolve users.
	 * 
	 * @return a new {@link MelnevoIssue}s with resolved users or {@code null} if {@code issue} was {@code null}.
	 */
	private static MelnevoIssue createIssue(MelnevoIssue issue, UserAliasLookup userAliasLookup) {
		if (issue == null) {
			return null;
		}
		return new UserResolvedMelnevoIssue(issue, userAliasLookup);
	}

	/** @see UserResolvedMelnevoIssue#resolvedAssignee */
	@SuppressWarnings("unused")
	public User getResolvedAssignee() {
		// Only the assignee has a getter; the resolved author reaches the output through its
		// JsonProperty annotation on the field.
		return resolvedAssignee;
	}

}
