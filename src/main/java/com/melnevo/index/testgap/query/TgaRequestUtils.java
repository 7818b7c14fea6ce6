/*
 * Static helpers for building and evaluating test gap requests. One preloads the first and last
 * commits of issues, another opens a given index class in each cross-annotation project, and
 * another reads the per-code-scope enablement switch from the project's test gap trigger. The
 * merge request helpers assess a TgaBranchMergeRequest over the whole code root, with all
 * partitions and TEST_GAP assessment. From the single assessed result they return either the
 * changed methods or a summary containing state counts, method names and locations.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.index.merge_request.BranchPointNotFoundException;
import com.melnevo.index.merge_request.MergeRequestChangedMethod;
import com.melnevo.index.merge_request.MergeRequestIdentifier;
import com.melnevo.index.merge_request.MergeRequestTestGapInfo;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.testgap.TestGapSynchronizer;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.ETgaAssessmentType;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

import com.fasterxml.jackson.core.type.TypeReference;

/** Helpers for creating and evaluating test gap requests. */
public final class TgaRequestUtils {

	/** The trigger parameter that enables test gap analysis per code scope. */
	private static final String TGA_ENABLEMENT_PARAMETER = "enable-tga";

	/**
	 * Private so the class is used only through its static methods.
	 */
	private TgaRequestUtils() {
		// utility class
	}

	/** Creates a cache of the first and last commits of the issues and loads them. */
	public static RepositoryCommitIssueMappingIndexCache createAndPreloadIssueMappingCache(
			List<MelnevoIssueId> issueIds, CommitResolvingStorageSystem projectStorageSystem)
			throws StorageException {
		// The mapping index is opened without a history option, and the cache is loaded with the
		// internal ids of all given issues up front.
		return new RepositoryCommitIssueMappingIndexCache(
				projectStorageSystem.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null),
				CollectionUtils.map(issueIds, MelnevoIssueId::getInternalId));
	}

	/** Opens the index of the given class of each of the projects. */
	public static <T extends IProjectIndex> PairList<PublicProjectId, T> getCrossAnnotationIndexes(
			Collection<PublicProjectId> projects, Class<T> indexClass, IndexLayer indexLayer) throws StorageException {
		// Each project's index is opened without a history option and paired with its project id,
		// in the order the collection iterates.
		PairList<PublicProjectId, T> result = new PairList<>();
		for (PublicProjectId project : projects) {
			result.add(project, indexLayer.openProjectIndex(project, indexClass, null));
		}
		return result;
	}

	/**
	 * Returns per code scope whether test gap analysis is enabled, as configured for the project's test gap
	 * synchronizer; enabled if the project does not configure it.
	 */
	public static CodeScopeAware<Boolean> getTgaEnablementPerCodeScope(
			CommitResolvingStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// All triggers of the project are scanned. Only those whose class is TestGapSynchronizer
		// are considered, and one without the enablement parameter does not stop the search.
		for (TriggerDescription trigger : projectStorageSystem.openProjectIndex(TriggerIndex.class, null)
				.getAllTriggers()) {
			if (trigger.getTriggerClass() != TestGapSynchronizer.class) {
				continue;
			}
			Optional<TriggerDescription.Parameter<String>> parameter = trigger.getTriggerParameters()
					.getParameter(TGA_ENABLEMENT_PARAMETER);
			// The first matching trigger that carries the parameter decides the result, and any
			// later triggers are ignored.
			if (parameter.isPresent()) {
				try {
					// The anonymous TypeReference subclass keeps the generic type
					// CodeScopeAware<Boolean>, so the parameter value is converted to that exact
					// type.
					return parameter.get().as(new TypeReference<CodeScopeAware<Boolean>>() {
						// type reference
					});
				} catch (TypeConversionException e) {
					// A conversion failure is rethrown as a StorageException, so callers handle
					// only the exception type this method already declares.
					throw new StorageException(e);
				}
			}
		}
		// With no configured parameter, analysis is enabled in the default code scope, which also
		// covers projects that have no test gap trigger at all.
		return CodeScopeAware.defaultCodeScopeWithValue(true);
	}

	/** Returns the methods added or changed in the merge request, assessed for test gaps. */
	public static List<AssessedTgaData.AssessedMethodData> calculateAllChangedMethodsInMergeRequest(
			CommitDescriptor sourceCommit, MergeRequestIdentifier mergeRequestIdentifier, MergeBaseInfo mergeBase,
			IndexLayer indexLayer, IProjectId projectId) throws StorageException, BranchPointNotFoundException {
		// Passes false to getChangedMethods, the same call whose result
		// calculateTestGapsForMergeRequest counts and lists.
		return assessMergeRequest(sourceCommit, mergeBase, indexLayer, projectId).getChangedMethods(false);
	}

	/** Calculates the test gaps of the merge request. */
	public static MergeRequestTestGapInfo calculateTestGapsForMergeRequest(CommitDescriptor sourceCommit,
			MergeRequestIdentifier mergeRequestIdentifier, MergeBaseInfo mergeBase, IndexLayer indexLayer,
			IProjectId projectId) throws StorageException, BranchPointNotFoundException {
		// The merge request is assessed once, and both views below come from this one result.
		AssessedTgaData data = assessMergeRequest(sourceCommit, mergeBase, indexLayer, projectId);
		List<AssessedTgaData.AssessedMethodData> changedMethods = data.getChangedMethods(false);
		// The state counts and the name and location list come from the same changed-method list,
		// so their sizes match. The list obtained with true is stored as a separate field.
		return new MergeRequestTestGapInfo(TgaAggregationUtils.countStates(changedMethods),
				data.getChangedMethods(true),
				CollectionUtils.map(changedMethods,
						method -> new MergeRequestChangedMethod(method.getMethodName(), method.getLocation())),
				mergeRequestIdentifier);
	}

	/**
	 * Caller coverage settings are not used here. Every merge request assessment covers the code
	 * root, all partitions and the TEST_GAP type.
	 */
	private static AssessedTgaData assessMergeRequest(CommitDescriptor sourceCommit, MergeBaseInfo mergeBase,
			IndexLayer indexLayer, IProjectId projectId) throws StorageException, BranchPointNotFoundException {
		return new TgaBranchMergeRequest(sourceCommit, mergeBase, UniformPath.codeRoot(),
				TgaCoverageSourceQueryParameters.ALL_PARTITIONS, ETgaAssessmentType.TEST_GAP, projectId, indexLayer)
				.fetchAndAssessData();
	}
}
