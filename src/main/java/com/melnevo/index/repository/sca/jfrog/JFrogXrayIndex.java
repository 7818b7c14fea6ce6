package com.melnevo.index.repository.sca.jfrog;

import com.melnevo.index.repository.sca.BuildInfo;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.BuildVersion;
import com.melnevo.index.repository.sca.IgnoreViolationRule;
import com.melnevo.index.repository.sca.NameWithVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Index of software composition analysis info including build info and scan
 * results.
 */
@Index(name = JFrogXrayIndex.INDEX_NAME, valueClasses = { BuildInfo.class, BuildScanResult.class,
	NameWithVersion.class,
	BuildVersion.class, IgnoreViolationRule.class }, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP })
public class JFrogXrayIndex extends IndexBase implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "jfrog-xray-index";

	// All keys in this store are strings built as an EStorePrefix value plus name parts joined by
	// SEPARATOR.
	public JFrogXrayIndex(IStore store) {
		super(store);
	}

	/**
	 * Store the provided build infos in the index.
	 */
	public void storeBuilds(List<BuildInfo> builds) throws StorageException {
		// An empty input returns before any store call is made.
		if (builds.isEmpty()) {
			return;
		}

		PairList<String, byte[]> mapping = new PairList<>();
		for (BuildInfo build : builds) {
			// The key is the builds prefix, then the name, SEPARATOR, the latest version and
			// SEPARATOR. With the prefix, it reads "b#-#name#-#1.0#-#". The trailing separator
			// lets deleteAllVersionsForBuildNames match every version by the prefix "b#-#name#-#"
			// without catching a longer name such as "name2".
			mapping.add(EStorePrefix.BUILDS + build.name() + EStorePrefix.SEPARATOR + build.latestVersion()
					+ EStorePrefix.SEPARATOR, StorageUtils.serialize(build));
		}

		this.store.putWithStrings(mapping);
	}

	/**
	 * Get all builds from the index.
	 */
	public List<BuildInfo> getBuilds() throws StorageException {
		// This reads every entry in the store and filters by prefix in memory.
		PairList<String, byte[]> entries = StorageUtils.listStringKeysAndValues(this.store);
		return toBuilds(
				entries.filter((key, value) -> key.startsWith(EStorePrefix.BUILDS.toString()))
						.extractSecondList()
		);
	}

	// Null entries stay in place as nulls, so the result stays aligned by index with the requested
	// keys. The zip in getBuilds depends on that alignment.
	private static List<BuildInfo> toBuilds(List<byte[]> entries) throws StorageException {
		List<BuildInfo> result = new ArrayList<>();
		for (byte[] entry : entries) {
			if (entry == null) {
				result.add(null);
			} else {
				result.add(StorageUtils.deserialize(entry));
			}
		}

		return result;
	}

	/**
	 * Stores the provided {@link BuildScanResult}.
	 */
	public void storeScanResultsForBuilds(List<BuildScanResult> scanResults) throws StorageException {
		if (scanResults.isEmpty()) {
			return;
		}

		PairList<String, byte[]> entries = new PairList<>();
		for (BuildScanResult scanResult : scanResults) {
			// The key has no trailing separator, while the delete prefix for scan results ends in
			// SEPARATOR. Deleting "s#-#a#-#" matches "s#-#a#-#1" but not the keys of build "ab".
			entries.add(getScanResultKey(scanResult.build().name(), scanResult.build().version()),
					StorageUtils.serialize(scanResult));
		}

		this.store.putWithStrings(entries);
	}

	/**
	 * Store list of git revisions for the provided builds. For builds with no
	 * version control available, an empty list should be provided as value.
	 */
	public void storeCommitHashesForBuild(PairList<NameWithVersion, ArrayList<String>> buildsWithRevisions)
			throws StorageException {
		PairList<String, byte[]> entries = new PairList<>();
		SetMap<String, NameWithVersion> buildsByCommitHashes = new SetMap<>();

		for (Pair<NameWithVersion, ArrayList<String>> buildWithCommitHashes : buildsWithRevisions) {
			// Each build gets a forward entry that maps the build name and version to its commit
			// list.
			entries.add(
					EStorePrefix.BUILD_CODE_REVISIONS + buildWithCommitHashes.getFirst().name()
							+ EStorePrefix.SEPARATOR
							+ buildWithCommitHashes.getFirst().version(),
					StorageUtils.serialize(buildWithCommitHashes.getSecond()));

			// additionally, we add for each build name/version the build itself to
			// get all builds for a given commit, we call this reverse index
			for (String commitHash : buildWithCommitHashes.getSecond()) {
				buildsByCommitHashes.add(commitHash, buildWithCommitHashes.getFirst());
			}
		}

		// Reverse entries are keyed by the bare commit hash, with no prefix. Each one maps the
		// hash to every build in this input that lists it. Storing the same hash again overwrites
		// the earlier set rather than merging with it.
		for (java.util.Map.Entry<String, Set<NameWithVersion>> commitHashWithBuild : buildsByCommitHashes) {
			entries.add(commitHashWithBuild.getKey(),
					StorageUtils.serialize(
							commitHashWithBuild.getValue().stream().collect(CollectionUtils.toArrayList())));
		}
		// Forward and reverse entries are written in one batch.
		this.store.putWithStrings(entries);
	}

	/**
	 * Get a list of revisions associated with the given build if exists.
	 */
	public List<String> getRevisionsForBuild(NameWithVersion build) throws StorageException {
		byte[] value = this.store
				.getWithString(EStorePrefix.BUILD_CODE_REVISIONS + build.name() + EStorePrefix.SEPARATOR
						+ build.version());
		// A build with no stored entry yields an empty list, the same as one that was stored
		// without revisions.
		if (value == null) {
			return Collections.emptyList();
		}

		return StorageUtils.deserialize(value);
	}

	/**
	 * Get all Build scan results for the provided builds if available.
	 */
	public List<BuildScanResult> getScanResultsForBuilds(List<NameWithVersion> buildVersions) throws StorageException {
		// Missing scan results come back as null and are skipped. Because of that, the result can
		// be shorter than the input and cannot be matched to it by index.
		List<byte @Nullable []> rawValues = this.store.getWithStrings(buildVersions.stream()
				.map(version -> getScanResultKey(version.name(), version.version())).toList());

		List<BuildScanResult> result = new ArrayList<>();
		for (byte[] rawValue : rawValues) {
			if (rawValue != null) {
				result.add(BuildScanResult.class.cast(StorageUtils.deserialize(rawValue)));
			}
		}
		return result;
	}

	private static String getScanResultKey(String buildName, String buildNumber) {
		return EStorePrefix.SCAN_RESULTS + buildName + EStorePrefix.SEPARATOR + buildNumber;
	}

	/**
	 * Get the versions of a specific build.
	 */
	public ArrayList<BuildVersion> getBuildVersions(String buildName) throws StorageException {
		// The key uses the same trailing separator that storeBuildVersions writes.
		byte[] entries = this.store
				.getWithString(EStorePrefix.BUILD_VERSIONS + buildName + EStorePrefix.SEPARATOR);
		// A missing entry yields a new, empty list, not null.
		if (entries == null) {
			return new ArrayList<>();
		}
		return StorageUtils.deserialize(entries);
	}

	/**
	 * Get multiple builds which can contain null values. The results are in the same
	 * order as the given build name with version collection.
	 */
	public Map<NameWithVersion, @Nullable BuildInfo> getBuilds(Collection<NameWithVersion> buildsWithVersion)
			throws StorageException {
		List<byte[]> entries = this.store.getWithStrings(buildsWithVersion.stream()
				.map(buildNameWithVersion -> EStorePrefix.BUILDS + buildNameWithVersion.name()
						+ EStorePrefix.SEPARATOR + buildNameWithVersion.version() + EStorePrefix.SEPARATOR)
				.toList());

		// The keys must match the ones storeBuilds writes, including the trailing SEPARATOR. If
		// the input has duplicates, the later pair wins when the pairs are put into the map.
		return PairList.zip(buildsWithVersion.stream().toList(), toBuilds(entries)).toMap();
	}

	/**
	 * Store build versions in the index.
	 */
	public void storeBuildVersions(PairList<String, ArrayList<BuildVersion>> buildNameWithVersions)
			throws StorageException {
		PairList<String, byte[]> values = new PairList<>();
		for (Pair<String, ArrayList<BuildVersion>> buildVersion : buildNameWithVersions) {
			// Each build name has one entry that stores the whole version list, so this replaces
			// any earlier list.
			values.add(EStorePrefix.BUILD_VERSIONS + buildVersion.getFirst() + EStorePrefix.SEPARATOR,
					StorageUtils.serialize(buildVersion.getSecond()));
		}

		this.store.putWithStrings(values);
	}

	/**
	 * We store commit hashes to build names/versions in two ways, that way we can
	 * easily find all build names and their versions for a single commit, like this
	 * {@link JFrogXrayIndex#storeCommitHashesForBuild}. But we also need to easily
	 * find all build names to versions mappings of a given list of commit hashes.
	 * That's the reverse index.
	 */
	public SetMap<String, NameWithVersion> getBuildsForRevisions(List<String> revisions) throws StorageException {
		SetMap<String, NameWithVersion> result = new SetMap<>();

		// Revisions are looked up as raw keys, matching the unprefixed reverse entries written in
		// storeCommitHashesForBuild.
		List<byte @Nullable []> entries = this.store.getWithStrings(revisions);
		for (int i = 0; i < entries.size(); i++) {
			byte[] entry = entries.get(i);
			if (entry == null) {
				continue;
			}

			// Index i of entries corresponds to revisions.get(i), because the batch lookup returns
			// results in key order.
			result.addAll(revisions.get(i), StorageUtils.deserialize(entry));
		}

		return result;
	}

	/**
	 * Stores the given list of ignore rules.
	 */
	public void storeIgnoreRules(List<IgnoreViolationRule> ignoreRules) throws StorageException {
		PairList<String, byte[]> values = new PairList<>();
		for (IgnoreViolationRule ignoreRule : ignoreRules) {
			values.add(
					EStorePrefix.IGNORE_RULES + ignoreRule.id(), StorageUtils.serialize(ignoreRule)
			);
		}

		this.store.putWithStrings(values);
	}

	/**
	 * Get all ignore rules from the index.
	 */
	public List<IgnoreViolationRule> getIgnoreRules() throws StorageException {
		// The prefix scan returns the keys and values of all ignore rules.
		PairList<byte[], byte[]> values = this.store.getEntriesStartingWith(EStorePrefix.IGNORE_RULES.toString());
		List<IgnoreViolationRule> rules = new ArrayList<>();
		for (Pair<byte[], byte[]> value : values) {
			rules.add(StorageUtils.deserialize(value.getSecond()));
		}

		return rules;
	}

	/**
	 * Get a single ignore rule with the given id, if it exists.
	 */
	public @Nullable IgnoreViolationRule getIgnoreRule(String ruleId) throws StorageException {
		byte[] rule = this.store.getWithString(EStorePrefix.IGNORE_RULES + ruleId);
		if (rule == null) {
			return null;
		}
		return StorageUtils.deserialize(rule);
	}

	/**
	 * Store the mapping from build name to the latest version.
	 */
	public void storeLatestBuildVersions(Map<String, String> newestVersionByBuildName) throws StorageException {
		PairList<String, byte[]> values = new PairList<>();
		// Versions are stored as plain string bytes, not serialized objects.
		newestVersionByBuildName.forEach(
				(buildName, latestVersion) -> values.add(EStorePrefix.LATEST_BUILD_VERSIONS + buildName,
						StringUtils.stringToBytes(latestVersion)));
		this.store.putWithStrings(values);
	}

	/**
	 * Retrieve mapping from build name to latest version.
	 */
	public Map<String, String> getLatestBuildsVersions() throws StorageException {
		Map<String, String> result = new HashMap<>();
		PairList<byte[], byte[]> rawEntries = this.store
				.getEntriesStartingWith(EStorePrefix.LATEST_BUILD_VERSIONS.toString());
		for (int i = 0; i < rawEntries.size(); i++) {
			String buildName = StringUtils.bytesToString(rawEntries.getFirst(i));
			String latestVersion = StringUtils.bytesToString(rawEntries.getSecond(i));

			// The stored key still carries the prefix "n#-#", which is removed to recover the
			// build name.
			result.put(StringUtils.stripPrefix(buildName, EStorePrefix.LATEST_BUILD_VERSIONS.toString()),
					latestVersion);
		}

		return result;
	}

	/**
	 * Delete the given ignore rule ids from the index.
	 */
	public void deleteIgnoreRules(List<String> ignoreRuleIds) throws StorageException {
		this.store.removeWithStrings(ignoreRuleIds.stream()
				.map(id -> EStorePrefix.IGNORE_RULES + id).toList());
	}

	/**
	 * Delete all versions for each provided build name.
	 */
	public void deleteAllVersionsForBuildNames(List<String> buildsNamesToDelete) throws StorageException {
		// Prefix deletion removes every version under each name for builds, version lists and scan
		// results. Commit revision entries and reverse entries are not removed here.
		List<String> deleteKeys = buildsNamesToDelete.stream()
				.map(buildName -> EStorePrefix.BUILDS + buildName + EStorePrefix.SEPARATOR)
				.collect(CollectionUtils.toArrayList());

		deleteKeys.addAll(buildsNamesToDelete.stream()
				.map(buildName -> EStorePrefix.BUILD_VERSIONS + buildName + EStorePrefix.SEPARATOR).toList());

		// The latest-version key has no trailing separator, so it is removed by its exact key
		// rather than by prefix.
		this.store.removeWithStrings(buildsNamesToDelete.stream()
				.map(buildName -> EStorePrefix.LATEST_BUILD_VERSIONS + buildName).toList());

		deleteKeys.addAll(buildsNamesToDelete.stream()
				.map(buildName -> EStorePrefix.SCAN_RESULTS + buildName + EStorePrefix.SEPARATOR).toList());

		for (String deleteKey : deleteKeys) {
			this.store.removeByPrefix(deleteKey);
		}
	}

	// Each value is a one-letter tag that becomes a key prefix such as "b#-#". The tags must stay
	// distinct and unchanged, or existing keys would no longer be found.
	private enum EStorePrefix {

		BUILDS("b"),
		BUILD_VERSIONS("v"),
		LATEST_BUILD_VERSIONS("n"),
		IGNORE_RULES("i"),
		BUILD_CODE_REVISIONS("c"),
		SCAN_RESULTS("s");

		private static final String SEPARATOR = "#-#";

		private final String prefix;

		EStorePrefix(String prefix) {
			this.prefix = prefix + SEPARATOR;
		}

		@Override
		public String toString() {
			return prefix;
		}
	}

}
