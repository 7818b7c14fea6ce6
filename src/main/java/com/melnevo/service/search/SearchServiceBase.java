package com.melnevo.service.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex.RevisionAndRepository;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.search.SearchAutocompletionService.ESearchSuggestionType;
import com.melnevo.service.search.SearchAutocompletionService.SearchSuggestion;
import com.melnevo.wia.MelnevoIssue;

import jakarta.ws.rs.NotFoundException;

/**
 * Base class of the search services: determines suggestions for files, revisions and issues in the searched projects
 * (the {@link #project} if set, else all projects visible to the user) and completes treemap options.
 */
public abstract class SearchServiceBase extends ApiBase {

	/** The minimal length of a revision prefix for which revisions are suggested. */
	private static final int MIN_REVISION_PREFIX_LENGTH = 4;

	/** The project the search is restricted to, or {@code null} to search all visible projects. */
	protected @Nullable PublicProjectId project;

	/**
	 * Suggests files whose path contains a word starting with the query (case-insensitive, found in the search index
	 * of the projects).
	 *
	 * @param requireContainedQuery whether the whole query (which may contain path separators) must also be contained
	 *                              in the path, as when the user explicitly searches for files.
	 */
	protected Set<SearchSuggestion> determineFileSuggestions(String query, int maxSuggestions,
			ProjectIndex projectIndex, boolean requireContainedQuery) throws StorageException {
		Set<SearchSuggestion> suggestions = new HashSet<>();
		String lowerCaseQuery = query.trim().toLowerCase(Locale.ROOT);
		if (maxSuggestions <= 0 || lowerCaseQuery.isEmpty()) {
			return suggestions;
		}
		String[] queryWords = lowerCaseQuery.split("[^\\p{L}\\p{N}_]+");
		if (queryWords.length == 0) {
			return suggestions;
		}
		String firstWord = queryWords[0];
		for (ProjectInfo searchedProject : determineSearchedProjects(projectIndex)) {
			InvertedCodeSearchIndex searchIndex = getProjectStorageSystem(searchedProject)
					.openProjectIndex(InvertedCodeSearchIndex.class, null);
			List<SearchToken> words = searchIndex.getTokensByPrefix(firstWord, maxSuggestions);
			List<String> texts = new ArrayList<>();
			for (SearchToken word : words) {
				texts.add(word.getText());
			}
			for (List<SearchToken> tokens : searchIndex.getTokensByText(texts)) {
				for (SearchToken token : tokens) {
					String path = token.getSourceName();
					if (token.getSourceType() != ESearchTokenSourceType.PATH || (requireContainedQuery
							&& !path.toLowerCase(Locale.ROOT).contains(lowerCaseQuery))) {
						continue;
					}
					suggestions.add(new SearchSuggestion(ESearchSuggestionType.FILE,
							searchedProject.getPrimaryPublicId(), path.substring(path.lastIndexOf('/') + 1), path));
					if (suggestions.size() >= maxSuggestions) {
						return suggestions;
					}
				}
			}
		}
		return suggestions;
	}

	/** Suggests the revisions starting with the query (if the query is long enough). */
	protected Set<SearchSuggestion> determineRevisionSuggestions(String query, int maxSuggestions,
			ProjectIndex projectIndex) throws StorageException {
		Set<SearchSuggestion> suggestions = new HashSet<>();
		String revisionPrefix = query.trim();
		if (maxSuggestions <= 0 || revisionPrefix.length() < MIN_REVISION_PREFIX_LENGTH) {
			return suggestions;
		}
		for (ProjectInfo searchedProject : determineSearchedProjects(projectIndex)) {
			PairList<CommitDescriptor, RevisionAndRepository> commits = getProjectStorageSystem(searchedProject)
					.openProjectIndex(RepositoryRevisionIndex.class, null).getProcessedCommits(revisionPrefix);
			for (int i = 0; i < commits.size(); i++) {
				String revision = commits.getSecond(i).revision();
				suggestions.add(new SearchSuggestion(ESearchSuggestionType.REVISION,
						searchedProject.getPrimaryPublicId(), revision, commits.getFirst(i).toServiceCallFormat()));
				if (suggestions.size() >= maxSuggestions) {
					return suggestions;
				}
			}
		}
		return suggestions;
	}

	/** Suggests the issues whose ID starts with or whose subject contains the query (case-insensitive). */
	protected Set<SearchSuggestion> determineIssueSuggestions(String query, int maxSuggestions,
			ProjectIndex projectIndex) throws StorageException {
		Set<SearchSuggestion> suggestions = new HashSet<>();
		String lowerCaseQuery = query.trim().toLowerCase(Locale.ROOT);
		if (maxSuggestions <= 0 || lowerCaseQuery.isEmpty()) {
			return suggestions;
		}
		for (ProjectInfo searchedProject : determineSearchedProjects(projectIndex)) {
			for (MelnevoIssue issue : getProjectStorageSystem(searchedProject)
					.openProjectIndex(IssueIndex.class, null).getAllIssues()) {
				String externalId = issue.getId().getExternalId();
				String subject = String.valueOf(issue.getSubject());
				if (externalId.toLowerCase(Locale.ROOT).startsWith(lowerCaseQuery)
						|| subject.toLowerCase(Locale.ROOT).contains(lowerCaseQuery)) {
					suggestions.add(new SearchSuggestion(ESearchSuggestionType.ISSUE,
							searchedProject.getPrimaryPublicId(), externalId + ": " + subject,
							issue.getId().getInternalId()));
					if (suggestions.size() >= maxSuggestions) {
						return suggestions;
					}
				}
			}
		}
		return suggestions;
	}

	/**
	 * Returns the searched projects: the {@link #project} (if the user may read it) or all projects visible to the
	 * user.
	 *
	 * @throws NotFoundException if the project does not exist or is not visible.
	 */
	protected List<ProjectInfo> determineSearchedProjects(ProjectIndex projectIndex) throws StorageException {
		if (project == null) {
			List<ProjectInfo> projects = new ArrayList<>();
			for (ProjectInfo visibleProject : getPermissions().getVisibleProjects()) {
				if (!visibleProject.isDeletingOrReanalyzing()) {
					projects.add(visibleProject);
				}
			}
			return projects;
		}
		ProjectInfo projectInfo = projectIndex.tryResolveProject(project).orElse(null);
		if (projectInfo == null || !getPermissions().mayReadProject(project)) {
			throw new NotFoundException("Project " + project + " does not exist.");
		}
		return List.of(projectInfo);
	}

	/**
	 * Completes the treemap options: if no area metric is given, the lines of code (or else the first numeric metric)
	 * of the metric schema of the path in the project determine the area.
	 */
	protected void setAreaAndColorIndex(TreemapQueryOptions options, UniformPath uniformPath,
			PublicProjectId projectId) throws StorageException {
		if (options.areaMetricIndex >= 0) {
			return;
		}
		MetricDirectorySchema schema = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath.getType(), getProjectStorageSystem(projectId), getGlobalStorageSystem(),
						getUser())
				.getMetricDirectorySchema();
		int areaIndex = schema.getValuePosition(MetricNames.LINES_OF_CODE);
		if (areaIndex < 0) {
			for (int i = 0; i < schema.size(); i++) {
				if (schema.getEntry(i).getValueType() == EMetricValueType.NUMERIC) {
					areaIndex = i;
					break;
				}
			}
		}
		options.areaMetricIndex = areaIndex;
	}
}
