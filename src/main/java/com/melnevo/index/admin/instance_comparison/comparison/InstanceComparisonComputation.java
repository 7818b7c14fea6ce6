package com.melnevo.index.admin.instance_comparison.comparison;

import com.melnevo.core.option.Option;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.admin.instance_comparison.option.IInstanceComparisonAcceptableDeviationsOption;
import com.melnevo.index.admin.instance_comparison.option.InstanceComparisonFindingOption;
import com.melnevo.index.admin.instance_comparison.option.InstanceComparisonLogErrorOption;
import com.melnevo.index.admin.instance_comparison.option.InstanceComparisonMaintenanceLogOption;
import com.melnevo.index.admin.instance_comparison.option.InstanceComparisonMetricOption;
import com.melnevo.index.admin.instance_comparison.option.InstanceComparisonTestGapOption;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotDto;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase.AcceptedComparisonDeviations;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase.ComparisonContext;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.MaintenanceLogErrorsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.FindingsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.LogErrorsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.MetricsComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.SpecItemComparisonContribution;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga.TestGapAnalysisComparisonContribution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Compares the snapshot of this (local) instance with a snapshot of another (remote) instance: each contribution of
 * the local snapshot with the one of the same key of the remote snapshot, project by project. The results with
 * differences and the progress are stored in the {@link InstanceComparisonComputationIndex}.
 */
public final class InstanceComparisonComputation {

	/** The server option holding the accepted deviations for the values of each kind of contribution. */
	private static final Map<Class<?>, Class<? extends IInstanceComparisonAcceptableDeviationsOption>> DEVIATION_OPTIONS = Map
			.of(FindingsComparisonContribution.class, InstanceComparisonFindingOption.class,
					MetricsComparisonContribution.class, InstanceComparisonMetricOption.class,
					SpecItemComparisonContribution.class, InstanceComparisonMetricOption.class,
					LogErrorsComparisonContribution.class, InstanceComparisonLogErrorOption.class,
					MaintenanceLogErrorsComparisonContribution.class, InstanceComparisonMaintenanceLogOption.class,
					TestGapAnalysisComparisonContribution.class, InstanceComparisonTestGapOption.class);

	private InstanceComparisonComputation() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Computes the comparison of the given metadata. A failure is recorded in the metadata, which is stored at the
	 * end in any case.
	 */
	public static void compute(InstanceComparisonComputationMetadata metadata,
			InstanceComparisonSnapshotDto localSnapshot, InstanceComparisonSnapshotDto remoteSnapshot,
			GlobalStorageSystem globalStorageSystem, InstanceComparisonComputationIndex index)
			throws StorageException {
		metadata.setRemoteInstanceName(remoteSnapshot.instanceName());
		metadata.setRemoteInstanceMelnevoVersion(remoteSnapshot.melnevoVersion());
		index.storeComputation(metadata);
		try {
			ListMap<String, InstanceComparisonContributionBase> localByProject = groupByProject(
					localSnapshot.getAllComparisonInputs());
			ListMap<String, InstanceComparisonContributionBase> remoteByProject = groupByProject(
					remoteSnapshot.getAllComparisonInputs());
			Map<String, InstanceComparisonContributionBase> remoteByKey = new HashMap<>();
			remoteSnapshot.getAllComparisonInputs()
					.forEach(contribution -> remoteByKey.put(contribution.makeContributionKey(), contribution));
			ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);

			for (String project : CollectionUtils.sort(localByProject.getKeys())) {
				List<InstanceComparisonContributionBase> localContributions = localByProject
						.getCollectionOrEmpty(project);
				carryOwnProfileVersion(localContributions, globalStorageSystem);
				carryOwnProfileVersion(remoteByProject.getCollectionOrEmpty(project), globalStorageSystem);
				for (InstanceComparisonContributionBase local : localContributions) {
					InstanceComparisonContributionBase remote = remoteByKey.get(local.makeContributionKey());
					if (remote == null || remote.getClass() != local.getClass()) {
						continue;
					}
					ComparisonContext context = new ComparisonContext(globalStorageSystem, localContributions,
							remoteByProject.getCollectionOrEmpty(project),
							getAcceptedDeviations(local, serverOptionIndex));
					InstanceComparisonResultBase result = local.computeComparisonResult(remote, context);
					metadata.registerResult(result);
					if (!result.isEmpty()) {
						index.storeResult(metadata.getId(), result);
					}
				}
				metadata.addProcessedProjects(Set.of(project));
				index.storeComputation(metadata);
			}
			metadata.setCompleted();
		} catch (StorageException | RuntimeException e) {
			metadata.setFailed(e);
		} finally {
			index.storeComputation(metadata);
		}
	}

	/**
	 * Lets the findings contributions of a project of one snapshot carry their project configuration and analysis
	 * profile version (transient, so not stored), which a comparison fills in for its other side only: each is compared
	 * with itself within its own snapshot. This normalizes their categories with the migrations of their own profile
	 * version and without the mapping of the Code Inspector check merge, whose table is absent.
	 */
	private static void carryOwnProfileVersion(List<InstanceComparisonContributionBase> contributions,
			GlobalStorageSystem globalStorageSystem) {
		ComparisonContext ownContext = new ComparisonContext(globalStorageSystem, contributions, contributions,
				AcceptedComparisonDeviations.NONE);
		for (InstanceComparisonContributionBase contribution : contributions) {
			if (contribution instanceof FindingsComparisonContribution) {
				contribution.computeComparisonResult(contribution, ownContext);
			}
		}
	}

	private static ListMap<String, InstanceComparisonContributionBase> groupByProject(
			List<InstanceComparisonContributionBase> contributions) {
		ListMap<String, InstanceComparisonContributionBase> result = new ListMap<>();
		contributions.forEach(contribution -> result.add(contribution.getProject(), contribution));
		return result;
	}

	private static AcceptedComparisonDeviations getAcceptedDeviations(InstanceComparisonContributionBase contribution,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		Class<? extends IInstanceComparisonAcceptableDeviationsOption> optionClass = DEVIATION_OPTIONS
				.get(contribution.getClass());
		if (optionClass == null) {
			return AcceptedComparisonDeviations.NONE;
		}
		return ServerOptionRegistry.getInstance()
				.getServerOption(optionClass.getAnnotation(Option.class).id(), optionClass, serverOptionIndex)
				.getAcceptedComparisonDeviations();
	}
}
