package com.melnevo.index.admin.instance_comparison.snapshot;

import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotDto.InstanceComparisonSnapshotContributions;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.global.GlobalComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.ProjectComparisonContributionBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * The instance comparison snapshots created on this instance: their metadata and their contributions, stored as
 * JSON (the form in which snapshots are exchanged between instances).
 */
@Index(name = InstanceComparisonSnapshotCreationIndex.INDEX_NAME)
public class InstanceComparisonSnapshotCreationIndex extends StringIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "instance-comparison-snapshots";

	private static final String METADATA_PREFIX = "metadata/";

	private static final String GLOBAL_CONTRIBUTION_PREFIX = "global/";

	private static final String PROJECT_CONTRIBUTION_PREFIX = "project/";

	/** Constructor. */
	public InstanceComparisonSnapshotCreationIndex(IStore store) {
		super(store);
	}

	/** The metadata of the snapshot with the given id, if it exists. */
	public Optional<InstanceComparisonSnapshotMetaData> getSnapshotMetaData(String id) throws StorageException {
		String json = getValue(METADATA_PREFIX + id);
		if (json == null) {
			return Optional.empty();
		}
		return Optional.of(deserialize(json, InstanceComparisonSnapshotMetaData.class));
	}

	/** The metadata of all snapshots. */
	public List<InstanceComparisonSnapshotMetaData> getAllSnapshotMetaData() throws StorageException {
		List<InstanceComparisonSnapshotMetaData> result = new ArrayList<>();
		for (Pair<String, String> entry : getEntriesStartingWith(METADATA_PREFIX)) {
			result.add(deserialize(entry.getSecond(), InstanceComparisonSnapshotMetaData.class));
		}
		return result;
	}

	/** Stores the metadata of a snapshot, replacing the stored one. */
	public void storeSnapshotMetaData(InstanceComparisonSnapshotMetaData metaData) throws StorageException {
		setValue(METADATA_PREFIX + metaData.getId(), JsonUtils.serializeToJSON(metaData));
	}

	/** Stores a contribution of the snapshot with the given id; may be called from several threads at once. */
	public void storeSnapshotContribution(String id, InstanceComparisonContributionBase contribution)
			throws StorageException {
		if (contribution instanceof GlobalComparisonContributionBase) {
			setValue(GLOBAL_CONTRIBUTION_PREFIX + id + "/" + contribution.makeContributionKey(),
					serialize(contribution, GlobalComparisonContributionBase.class));
		} else {
			setValue(PROJECT_CONTRIBUTION_PREFIX + id + "/" + contribution.makeContributionKey(),
					serialize(contribution, ProjectComparisonContributionBase.class));
		}
	}

	/** The contributions of the snapshot with the given id. */
	public InstanceComparisonSnapshotContributions getSnapshotContributions(String id) throws StorageException {
		List<GlobalComparisonContributionBase> globalContributions = new ArrayList<>();
		for (Pair<String, String> entry : getEntriesStartingWith(GLOBAL_CONTRIBUTION_PREFIX + id + "/")) {
			globalContributions.add(deserialize(entry.getSecond(), GlobalComparisonContributionBase.class));
		}
		List<ProjectComparisonContributionBase> projectContributions = new ArrayList<>();
		for (Pair<String, String> entry : getEntriesStartingWith(PROJECT_CONTRIBUTION_PREFIX + id + "/")) {
			projectContributions.add(deserialize(entry.getSecond(), ProjectComparisonContributionBase.class));
		}
		return new InstanceComparisonSnapshotContributions(globalContributions, projectContributions);
	}

	/** Removes the snapshot with the given id together with its contributions. */
	public void removeSnapshot(String id) throws StorageException {
		removeValue(METADATA_PREFIX + id);
		removeEntriesStartingWith(List.of(GLOBAL_CONTRIBUTION_PREFIX + id + "/", PROJECT_CONTRIBUTION_PREFIX + id + "/"));
	}

	/** Serializes the value as the given (polymorphic) base type. */
	static String serialize(Object value, Class<?> baseType) {
		return JsonUtils.getJsonMapper().writerFor(baseType).writeValueAsString(value);
	}

	/** Reads the JSON stored by this or another instance comparison index. */
	static <T> T deserialize(String json, Class<T> type) throws StorageException {
		try {
			return JsonUtils.deserializeFromJson(json, type);
		} catch (JsonSerializationException e) {
			throw new StorageException("Could not read instance comparison data of type " + type.getName(), e);
		}
	}
}
