package com.melnevo.index.issues.jira.synchronization;

import java.util.Collection;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The options of a connection to a Jira instance besides URL and credentials.
 *
 * @param instanceType     the kind of Jira deployment, <code>null</code> if unknown
 * @param cookieStringList cookies sent with each request, each as {@code name=value}
 * @param projects         the keys or names of the projects to import issues from (all if empty)
 * @param issueTypes       the issue types to import (all if empty)
 * @param customFields     the custom fields to import (by name or ID), each with whether its rendered value is used
 */
public record JiraConnectionOptions(@Nullable EJiraInstanceType instanceType, Collection<String> cookieStringList,
		Collection<String> projects, Collection<String> issueTypes, Map<String, Boolean> customFields) {
}
