/*
 * Carries a whole snapshot as one Jackson-serialized record: metadata fields plus global and
 * project contributions in separate lists. of combines stored metadata with an
 * InstanceComparisonSnapshotContributions and stamps the running product version. The nested
 * record sorts a mixed collection of contributions into the two lists by runtime type, and both
 * records can flatten their lists back into one.
 */
package com.melnevo.index.admin.instance_comparison.snapshot;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.lib.commons.version.Version;
import org.jspecify.annotations.Nullable;

/**
 * The melnevoVersion field is nullable because snapshots read from JSON may carry no version.
 */
public record InstanceComparisonSnapshotDto(@JsonProperty String id,
											@JsonProperty EInstanceComparisonStatus status,
											@JsonProperty InstanceComparisonSnapshotCreationOptions options,
											@JsonProperty List<GlobalComparisonContributionBase> globalComparisonInputs,
											@JsonProperty List<ProjectComparisonContributionBase> projectComparisonInputs,
											@JsonProperty @Nullable String error,
											@JsonProperty long createdOn,
											@JsonProperty String instanceName,
											@JsonProperty @Nullable Version melnevoVersion) {

	/**
	 * The empty compact constructor is the Jackson creator, so each component is filled by
	 * property name without checks; an absent version stays null.
	 */
	@JsonCreator
	public InstanceComparisonSnapshotDto {
	}

	/**
	 * Creates a dto from the given {@link InstanceComparisonSnapshotMetaData} and {@link InstanceComparisonContributionBase}s.
	 */
	public static InstanceComparisonSnapshotDto of(InstanceComparisonSnapshotMetaData metaData,
												   InstanceComparisonSnapshotContributions contributions) {
		// The version recorded is that of the code running this conversion, not one taken from the
		// metadata.
		return new InstanceComparisonSnapshotDto(
				metaData.getId(),
				metaData.getStatus(),
				metaData.getOptions(),
				contributions.globalComparisonInputs(),
				contributions.projectComparisonInputs(),
				metaData.getError(),
				metaData.getCreatedOn(),
				metaData.getInstanceName(),
				EMelnevoVersion.CURRENT_VERSION.toVersionObject());
	}

	/**
	 * Returns all comparison inputs ({@link #globalComparisonInputs} and {@link #projectComparisonInputs}).
	 */
	public List<InstanceComparisonContributionBase> getAllComparisonInputs() {
		// Global inputs come first, then project inputs. The explicit type argument widens both
		// element types to the common base, and toList returns an unmodifiable list.
		return Stream.of(globalComparisonInputs, projectComparisonInputs)
				.<InstanceComparisonContributionBase>flatMap(Collection::stream)
				.toList();
	}

	/**
	 * Holds lists of {@link GlobalComparisonContributionBase}s and {@link ProjectComparisonContributionBase}s.
	 */
	public record InstanceComparisonSnapshotContributions(
			List<GlobalComparisonContributionBase> globalComparisonInputs,
			List<ProjectComparisonContributionBase> projectComparisonInputs) {

		/**
		 * Shared instance whose empty lists are immutable, so adding to them throws.
		 */
		public static final InstanceComparisonSnapshotContributions EMPTY = new InstanceComparisonSnapshotContributions(
				Collections.emptyList(),
				Collections.emptyList()
		);

		/**
		 * Categorizes the given contributions in global and project contributions, thus this method should be
		 * called with base types {@link InstanceComparisonContributionBase}.
		 */
		public static InstanceComparisonSnapshotContributions of(Collection<? extends InstanceComparisonContributionBase> contributions) {
			List<GlobalComparisonContributionBase> globalComparisonInputs = new ArrayList<>();
			List<ProjectComparisonContributionBase> projectComparisonInputs = new ArrayList<>();
			// Input order is kept within each list; for example, one global and two project
			// contributions yield lists of sizes 1 and 2.
			for (InstanceComparisonContributionBase contribution : contributions) {
				if (contribution instanceof ProjectComparisonContributionBase projectContribution) {
					projectComparisonInputs.add(projectContribution);
				} else if (contribution instanceof GlobalComparisonContributionBase globalContribution) {
					globalComparisonInputs.add(globalContribution);
				} else {
					// A single contribution of any other kind aborts the whole split, so no
					// partial result is returned.
					throw new UnsupportedOperationException("Contribution %s is of type %s, which is neither %s nor %s".formatted(
							contribution,
							contribution.getClass(),
							ProjectComparisonContributionBase.class,
							GlobalComparisonContributionBase.class
					));
				}
			}
			return new InstanceComparisonSnapshotContributions(globalComparisonInputs, projectComparisonInputs);
		}

		/** Returns all comparison inputs ({@link #globalComparisonInputs} and {@link #projectComparisonInputs}). */
		public List<InstanceComparisonContributionBase> getAllComparisonInputs() {
			// Same order as the outer record: global inputs first, then project inputs.
			return Stream.of(globalComparisonInputs, projectComparisonInputs)
					.<InstanceComparisonContributionBase>flatMap(Collection::stream)
					.toList();
		}
	}
}
