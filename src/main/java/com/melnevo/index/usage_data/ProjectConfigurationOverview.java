package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

/**
 * Summary of used languages, repository types and issue tracker types across all projects in a Melnevo instance. This
 * does not count multiple languages in a single project.
 */
public class ProjectConfigurationOverview {

	/**
	 * Set only in the constructor; the sets below start empty and are filled afterwards by the
	 * caller.
	 */
	@JsonProperty
	private final int projectCount;

	/**
	 * EnumSet keeps each value at most once, so a language used by many projects is listed once;
	 * callers fill it through the getter.
	 */
	@JsonProperty
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	@JsonProperty
	private final Set<ERepositoryConnector> repositories = EnumSet.noneOf(ERepositoryConnector.class);

	@JsonProperty
	private final Set<EIssueTracker> issueTrackers = EnumSet.noneOf(EIssueTracker.class);

	public ProjectConfigurationOverview(int projectCount) {
		this.projectCount = projectCount;
	}

	/**
	 * Returns the live set and not a copy; additions change what gets serialized.
	 */
	public Set<ELanguage> getLanguages() {
		return languages;
	}

	public Set<ERepositoryConnector> getRepositories() {
		return repositories;
	}

	public Set<EIssueTracker> getIssueTrackers() {
		return issueTrackers;
	}

}
