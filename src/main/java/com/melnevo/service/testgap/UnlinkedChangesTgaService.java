/*
 * Serves a treemap of test gap data for changed methods that are not linked to any issue, together
 * with the commits that last changed those methods. The handler builds a no-issue request and
 * assesses it. It collects the last-change timestamps of the changed methods and matches them
 * against the commit history between the baseline and the end commit. Commits whose log author is
 * "Melnevo import" are then removed, along with every method whose last-change timestamp equals
 * the timestamp of such a commit. The treemap, state counts and ratio are built only from the
 * remaining methods and are returned next to the remaining commits.
 */
package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.resource.BaselinedServiceQueryOptions;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.TgaCoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaNoIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestAssessmentQueryOption;
import com.melnevo.index.testgap.treemap.TestGapTreeMapWrapper;
import com.melnevo.index.testgap.treemap.TgaMethodTreeMapNode;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.AnalysisStateContributor;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.metrics.treemap.TgaTreeMapService;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;

/**
 * Returns non issue linked tga data.
 */
@Path("api/projects/{project}/unlinked-changes/treemap")
public class UnlinkedChangesTgaService extends CrossAnnotationServiceBase {

	/** Finds the unlinked changes with commit data. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get unlinked commits", description = "Retrieves the commits for changes not linked to any issue.", tags = {
			"Test Gap Analysis", "Issues"
	})
	@Cache(maxAge = 1, eTagContributors = {
			AnalysisStateContributor.class, RequestContributor.class
	})
	public UnlinkedChangesWrapper getNonIssueTgaCommitsAndTreemap(@BeanParam BaselinedServiceQueryOptions baselinedQueryOptions,
																  @BeanParam TgaCoverageSourceQueryParameters coverageSourceParameters,
																  @BeanParam TgaRequestAssessmentQueryOption assessmentQueryOptions) throws StorageException {
		// Checked before the request is built, so no data of a cross-annotation project is read
		// without permission.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// The request combines the coverage source, the baseline options, the chosen assessment
		// type and the project's index layer and public id; the call below reads the data through
		// this request.
		TgaNoIssueRequest
				noIssueRequest = TgaNoIssueRequest.createRequest(coverageSourceParameters, baselinedQueryOptions,
				assessmentQueryOptions.getAssessmentType(), serviceInfo.getIndexLayer(), serviceInfo.getPrimaryPublicId());

		// This one method list feeds both the timestamp collection and, after filtering, the
		// treemap, so the commits and the treemap describe the same methods.
		List<AssessedTgaData.AssessedMethodData> methods = noIssueRequest.fetchAndAssessData().getChangedMethods(false);

		// The set removes duplicate timestamps: three methods last changed at 100, 100 and 200
		// give {100, 200}, so a commit is looked up once however many methods it touched.
		Set<Long> lastChangedTimestamps = new HashSet<>();
		for (AssessedTgaData.AssessedMethodData method : methods) {
			lastChangedTimestamps.add(method.getLastChangeTimestamp());
		}

		// The returned set is freshly allocated, so the removeAll below changes no shared state.
		Set<CommitDescriptor> lastChangeCommits = getCommitDescriptors(baselinedQueryOptions, lastChangedTimestamps);

		// Commits whose log author is the literal "Melnevo import" are dropped both from the
		// reported commits and, below, from the treemap, so both views stay consistent.
		Set<CommitDescriptor> importCommits = findImportCommits(lastChangeCommits);
		lastChangeCommits.removeAll(importCommits);

		// Methods are matched to import commits by timestamp only, so a method is dropped whenever
		// its last change has the same timestamp as any import commit.
		List<AssessedTgaData.AssessedMethodData> finalizedMethods = methods.stream()
			.filter(method -> importCommits.stream().noneMatch(importCommit -> method.getLastChangeTimestamp() == importCommit.getTimestamp()))
			.toList();

		// Because the filtered list is used, the state counts and the ratio in the treemap wrapper
		// also leave out changes from import commits.
		TestGapTreeMapWrapper wrapper = getTestGapTreeMapWrapper(noIssueRequest, finalizedMethods);

		// The wrapper copies the commits into its own set.
		return new UnlinkedChangesWrapper(wrapper, lastChangeCommits);
	}

	/**
	 * Looks up each commit in the repository log index and keeps those whose author equals
	 * "Melnevo import" exactly, with case and spacing significant. An empty input gives an empty
	 * set.
	 */
	private @NonNull Set<CommitDescriptor> findImportCommits(Set<CommitDescriptor> finalizedCommits) throws StorageException {
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		Set<CommitDescriptor> importCommits = new HashSet<>();
		for (CommitDescriptor commit : finalizedCommits) {
			RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(commit);
			// Every commit here comes from the project's commit history, so a log entry is
			// expected; the assertion guards the getAuthor call below against a null entry.
			CCSMAssert.isTrue(repositoryLogEntry != null, "Commit should have a corresponding log entry: " + commit);
			if (repositoryLogEntry.getAuthor().equals("Melnevo import")) {
				importCommits.add(commit);
			}
		}
		return importCommits;
	}

	/**
	 * Builds the treemap rooted at the code root, counts the test gap states of the given methods,
	 * and derives the ratio from those counts under the request's assessment type. The index
	 * commit, baseline, partitions, cross-annotation projects and assessment type are copied from
	 * the request into the wrapper.
	 */
	private static @NonNull TestGapTreeMapWrapper getTestGapTreeMapWrapper(TgaNoIssueRequest noIssueRequest, List<AssessedTgaData.AssessedMethodData> methods) throws StorageException {
		TgaMethodTreeMapNode treemap = TgaTreeMapService.createTreeMap(methods, UniformPath.codeRoot());
		CounterSet<ETestGapState> stateCounter = TgaAggregationUtils.countStates(methods);
		double ratio = TgaAggregationUtils.calculateRatio(noIssueRequest.getTgaAssessmentType(), stateCounter);
		return new TestGapTreeMapWrapper(treemap, stateCounter, ratio,
				noIssueRequest.getIndexAccessCommit(), noIssueRequest.getBaselineTimestamp(),
				noIssueRequest.getPartitions(), noIssueRequest.getCrossAnnotationProjects(),
				noIssueRequest.getTgaAssessmentType());
	}

	/**
	 * Resolves the end commit and takes the baseline, or the start of history if no baseline is
	 * set. It then walks the commit history back to that baseline and keeps the commits whose
	 * timestamp is in the given set. For example, history timestamps 100, 150 and 200 with the set
	 * {100, 200} give the commits at 100 and 200. A timestamp with no commit in that range adds
	 * nothing.
	 */
	private @NonNull Set<CommitDescriptor> getCommitDescriptors(BaselinedServiceQueryOptions baselinedQueryOptions,
																Set<Long> lastChangedTimestamps) throws StorageException {
		CommitResolvingStorageSystem projectStorageSystem = getProjectStorageSystem();
		CommitDescriptor endCommit = baselinedQueryOptions.resolveEndCommit(projectStorageSystem);
		long baselineTimestamp = baselinedQueryOptions.getBaselineTimestampOrStartOfHistory();
		Set<CommitDescriptor> finalizedCommits = new HashSet<>();
		// A baseline later than the end commit, for example baseline 500 and end 400, means an
		// empty range, so the method returns an empty set before opening the commit index.
		if (baselineTimestamp > endCommit.getTimestamp()) {
			return finalizedCommits;
		}

		// This index is opened with the project's internal id, while the request uses the primary
		// public id.
		CommitDescriptorIndex commitDescriptorIndex = CommitDescriptorIndex.open(getIndexLayer(), serviceInfo.getInternalId());
		List<CommitDescriptor> commits = commitDescriptorIndex.getCommitHistory(endCommit, baselineTimestamp);

		for (CommitDescriptor commit : commits) {
			if (lastChangedTimestamps.contains(commit.getTimestamp())) {
				finalizedCommits.add(commit);
			}
		}
		return finalizedCommits;
	}

	/** Wrapper for treemap data and the corresponding commit data for unlinked commits. */
	public static class UnlinkedChangesWrapper {
		/** Unlinked commit data for a set of test gap methods. */
		@JsonProperty
		private final Set<CommitDescriptor> commits = new HashSet<>();

		/**
		 * Serialized alongside the commits, so a client gets the treemap and the commit list in
		 * one response.
		 */
		@JsonProperty
		private final @NonNull TestGapTreeMapWrapper treemapData;

		/**
		 * The commits are added to the wrapper's own set, so later changes to the caller's set do
		 * not alter the response.
		 */
		public UnlinkedChangesWrapper(@NonNull TestGapTreeMapWrapper treemapData, Set<CommitDescriptor> commits) {
			this.treemapData = treemapData;
			this.commits.addAll(commits);
		}

		/**
		 * Reflects only the commit set, not whether the treemap holds any methods.
		 */
		public boolean isEmpty() {
			return commits.isEmpty();
		}
	}
}
