/*
 * Builds an instance comparison snapshot as a maintenance job. execute takes the snapshot id from
 * the job parameter, loads the stored metadata and its options, and runs computeSnapshot with a
 * persister that stores each contribution under that id. computeSnapshot first runs each global
 * contributor as a parallel task, then walks the filtered projects in batches and runs every
 * project contributor in parallel for each project. Each contributor is created by its factory
 * with a context built from the options, and its result is persisted at once rather than
 * collected. The metadata is then marked completed or failed and stored.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.google.common.collect.ImmutableSet;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.UserGroupComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FilePathsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FindingsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.IComparisonContributorContext;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.MetricsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ParseLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributorFactory;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectConfigurationComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.RepositoryActivityComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.SpecItemComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.WorkerLogErrorsComparisonContributor;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga.TestGapAnalysisComparisonContributor;
import com.melnevo.migration.version.EAnalysisProfileVersion;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class creates an instance comparison snapshot. An instance comparison snapshot consists of a {@link InstanceComparisonContributionBase} for each instance comparison contributor.
 * This way all data for an instance comparison is persisted and can be compared with another instance.
 */
public class InstanceComparisonSnapshotCreationTrigger extends MaintenanceTriggerBase {

	/**
	 * {@link GlobalComparisonContributorFactory}s that need to be executed globally, e.g. collect Melnevo
	 * data, that applies to the whole instance, like user groups
	 */
	private static final ImmutableSet<GlobalComparisonContributorFactory> GLOBAL_COMPARISON_CONTRIBUTORS = ImmutableSet.of(
			UserGroupComparisonContributor::new,
			MaintenanceLogErrorsComparisonContributor::new);

	/** {@link ProjectComparisonContributorFactory}s that need to be executed for each project, e.g. collect metric data for each project */
	private static final ImmutableSet<ProjectComparisonContributorFactory> PROJECT_COMPARISON_CONTRIBUTORS = ImmutableSet.of(
			RepositoryActivityComparisonContributor::new,
			MetricsComparisonContributor::new,
			FindingsComparisonContributor::new,
			FilePathsComparisonContributor::new,
			WorkerLogErrorsComparisonContributor::new,
			ParseLogErrorsComparisonContributor::new,
			TestGapAnalysisComparisonContributor::new,
			ProjectConfigurationComparisonContributor::new,
			SpecItemComparisonContributor::new
			);

	/**
	 * Batch size for processing projects in parallel.
	 */
	private static final int PROJECT_PARALLEL_BATCH_SIZE = 1;

	@Override
	public void execute() throws Exception {
		// The job parameter carries the snapshot id; an empty or missing one fails the assertion
		// before any index is opened.
		String instanceComparisonId = jobDescriptor.getParameter();
		CCSMAssert.isFalse(StringUtils.isEmpty(instanceComparisonId), "Could not find instance comparison id (must " +
				"be supplied as job parameter)");
		InstanceComparisonSnapshotCreationIndex snapshotIndex = indexLayer.openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		// Metadata, including the options, must already be stored under this id. Otherwise
		// IllegalStateException is thrown here, before the try, so no failed status is written.
		InstanceComparisonSnapshotMetaData snapshotMetadata = snapshotIndex.getSnapshotMetaData(instanceComparisonId)
				.orElseThrow(() -> new IllegalStateException("No instance comparison metadata found for id %s".formatted(instanceComparisonId)));
		try {
			// The persister writes each contribution as soon as it is produced, so results stored
			// before a later failure stay in the index.
			computeSnapshot(snapshotMetadata.getOptions(),
					contribution -> snapshotIndex.storeSnapshotContribution(instanceComparisonId, contribution));
			snapshotMetadata.setCompleted();
		} catch (Throwable e) {
			snapshotMetadata.setFailed(e);
			throw e;
		} finally {
			// Runs on success and failure alike, so either status is persisted; an exception
			// thrown by this store replaces any one pending from the try block.
			snapshotIndex.storeSnapshotMetaData(snapshotMetadata);
		}
	}

	private void computeSnapshot(
			InstanceComparisonSnapshotCreationOptions options,
			ConsumerWithException<InstanceComparisonContributionBase, SolmeRioException> contributionPersister
	) throws SolmeRioException, ExecutionException {
		// Projects are filtered once by the include and exclude patterns; global contributors run
		// whatever the result, even when no project is left.
		List<PublicProjectId> publicIds = options.getFilteredProjectsIds();
		// execute global comparison contributor jobs in parallel
		executeInParallel(
				CollectionUtils.map(
						GLOBAL_COMPARISON_CONTRIBUTORS,
						globalComparisonContributorFactory -> () -> {
							// Cancellation is checked here as each task begins, before its
							// contributor is created.
							verifyNotCanceled();
							runGlobalComparisonContributor(options, contributionPersister, globalComparisonContributorFactory);
						}
				)
		);

		// execute project comparison contributor jobs for each project sequentially (or in small batches)
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// With PROJECT_PARALLEL_BATCH_SIZE at 1, every batch holds one project, so three projects
		// give three batches. Projects inside one batch run one after another in this loop.
		executeInParallelBatches(
				publicIds,
				batch -> {
					for (PublicProjectId publicId : batch) {
						runProjectComparisonContributorsInParallelForProject(options, contributionPersister, projectIndex, publicId);
					}
				},
				PROJECT_PARALLEL_BATCH_SIZE
		);
	}

	/** Runs all {@link ProjectComparisonContributorFactory}s in parallel for the supplied project */
	private void runProjectComparisonContributorsInParallelForProject(
			InstanceComparisonSnapshotCreationOptions options,
			ConsumerWithException<InstanceComparisonContributionBase, SolmeRioException> contributionPersister,
			ProjectIndex projectIndex,
			PublicProjectId publicId
	) throws ExecutionException {
		// Makes one task per project contributor factory, nine per project, all bound to the same
		// publicId.
		executeInParallel(
				CollectionUtils.map(
						PROJECT_COMPARISON_CONTRIBUTORS,
						projectComparisonContributorFactory -> () -> {
							verifyNotCanceled();
							runProjectComparisonContributor(options, contributionPersister, projectIndex, publicId,
									projectComparisonContributorFactory);
						}
				)
		);
	}

	private void runProjectComparisonContributor(
			InstanceComparisonSnapshotCreationOptions options,
			ConsumerWithException<InstanceComparisonContributionBase, SolmeRioException> contributionPersister,
			ProjectIndex projectIndex,
			PublicProjectId publicId,
			ProjectComparisonContributorFactory projectComparisonContributor
	) throws SolmeRioException {
		// The context pins the contributor to the end timestamp, detail flag, branch name and
		// current analysis profile version. It passes both the public id and the internal id
		// resolved through the project index.
		ProjectComparisonContributorBase comparisonContributor = projectComparisonContributor.create(
				new IComparisonContributorContext.ProjectContext(
						indexLayer,
						options.getEndTimestamp(),
						options.isDetailedSnapshot(),
						projectIndex.resolveToInternalId(publicId),
						publicId,
						options.getBranchName(),
						EAnalysisProfileVersion.CURRENT_VERSION
				));

		// A SolmeRioException from creating or storing the contribution propagates out of this
		// task.
		contributionPersister.accept(comparisonContributor.createComparisonInput());
	}

	private void runGlobalComparisonContributor(
			InstanceComparisonSnapshotCreationOptions options,
			ConsumerWithException<InstanceComparisonContributionBase, SolmeRioException> contributionPersister,
			GlobalComparisonContributorFactory globalComparisonContributor) throws SolmeRioException {
		// Global contributors receive only the index layer, end timestamp and detail flag, with no
		// project or branch.
		GlobalComparisonContributorBase comparisonContributor = globalComparisonContributor.create(
				new IComparisonContributorContext.GlobalContext(
						indexLayer,
						options.getEndTimestamp(),
						options.isDetailedSnapshot()
				));
		contributionPersister.accept(comparisonContributor.createComparisonInput());
	}
}
