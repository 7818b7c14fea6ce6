package com.melnevo.index.repository.sca.jfrog;

import com.melnevo.index.repository.sca.BuildInfo;
import com.melnevo.index.repository.sca.BuildScanResult;
import com.melnevo.index.repository.sca.BuildVersion;
import com.melnevo.index.repository.sca.NameWithVersion;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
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
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Holds JFrog Xray builds ({@link BuildInfo}), their {@link BuildVersion}s, {@link BuildScanResult}s and the commit
 * revisions belonging to build versions.
 *
 * <p>
 * For each build only the {@link BuildInfo} of its latest version is kept. Scan results and commit revisions are
 * stored per build name and version. Write operations run under the index lock.
 */
@Index(name = JFrogXrayIndex.INDEX_NAME, valueClasses = { BuildInfo.class, BuildScanResult.class, NameWithVersion.class, BuildVersion.class }, options = {
        EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP })
public class JFrogXrayIndex extends IndexBase implements IProjectIndex {

	/** Name of the JFrog Xray index inside the project store. */
	public static final String INDEX_NAME = "jfrog-xray-index";
	private static final String LOCK_SUFFIX = "update";

	/** Constructor. */
	public JFrogXrayIndex(IStore store) {
		super(store);
	}

	/**
	 * Store the given build information. If an entry for a build is already present (including its old versions), it will be overwritten.
	 */
	public void storeBuilds(List<BuildInfo> builds) throws StorageException {
		if (builds.isEmpty()) {
			return;
		}
		// The payloads are serialized before taking the lock, so the lock is held only for the
		// store calls.
		PairList<String, byte[]> mapping = new PairList<>();
		for (BuildInfo build : builds) {
			mapping.add(makeBuildAndBuildVersionKey(build.name(), build.latestVersion()), StorageUtils.serialize(build));
		}

		// Removing by the build prefix first drops the entry of any older latest version, so only
		// the newest BuildInfo per build name stays after the put.
		runLocked(LOCK_SUFFIX, () -> {
			for (BuildInfo buildToReplace : builds) {
				store.removeByPrefix(makeBuildKey(buildToReplace.name()));
			}
			store.putWithStrings(mapping);
		});
	}

	/**
	 * Returns all stored builds.
	 */
	public List<BuildInfo> getBuilds() throws StorageException {
		PairList<String, byte[]> entries = StorageUtils.listStringKeysAndValues(store);
		// Only keys under the BUILDS prefix hold BuildInfo values; the other prefixes in the same
		// store hold other value types.
		return toBuilds(entries.filter((key, bs) -> key.startsWith(EStorePrefix.BUILDS.toString())).getSecondList());
	}

	// Null entries are kept as null instead of being skipped, so the result stays aligned by index
	// with the requested keys.
	private static List<BuildInfo> toBuilds(List<byte[]> entries) throws StorageException {
		List<BuildInfo> result = new ArrayList<>();
		for (byte[] entry : entries) {
			if (entry == null) {
				result.add(null);
			} else {
				result.add((BuildInfo) StorageUtils.deserialize(entry));
			}
		}
		return result;
	}

	/**
	 * Store the list of {@link BuildScanResult}s to the index.
	 */
	public void storeScanResultsForBuilds(List<BuildScanResult> scanResults) throws StorageException {
		if (scanResults.isEmpty()) {
			return;
		}
		PairList<String, byte[]> entries = new PairList<>();
		for (BuildScanResult scanResult : scanResults) {
			entries.add(makeScanResultKey(scanResult.build().name(), scanResult.build().version()),
					StorageUtils.serialize(scanResult));
		}
		runLocked(LOCK_SUFFIX, () -> store.putWithStrings(entries));
	}

	/**
	 * Writes the revisions belonging to each build (name and version) and, for each revision (commit hash), the builds
	 * that include it.
	 *
	 * Example of the revision entries:
	 *
	 * <pre>
	 *     commit-hash-1 = List[NameWithVersion]
	 *     ...
	 *     commit-hash-5 = List[NameWithVersion]
	 * </pre>
	 */
	public void storeCommitHashesForBuild(PairList<NameWithVersion, ArrayList<String>> buildsWithRevisions)
			throws StorageException {
		PairList<String, byte[]> entries = new PairList<>();
		SetMap<String, NameWithVersion> buildsByCommitHashes = new SetMap<>();
		for (Pair<NameWithVersion, ArrayList<String>> buildWithCommitHashes : buildsWithRevisions) {
			entries.add(
					makeBuildCodeRevisionsKey(buildWithCommitHashes.getFirst().name(),
							buildWithCommitHashes.getFirst().version()),
					StorageUtils.serialize(buildWithCommitHashes.getSecond()));
			for (String commitHash : buildWithCommitHashes.getSecond()) {
				buildsByCommitHashes.add(commitHash, buildWithCommitHashes.getFirst());
			}
		}
		// SetMap drops duplicate builds per hash. An existing entry for a hash is replaced, not
		// merged with the builds stored earlier.
		for (Map.Entry<String, Set<NameWithVersion>> commitHashWithBuild : buildsByCommitHashes) {
			entries.add(commitHashWithBuild.getKey(),
					StorageUtils.serialize(commitHashWithBuild.getValue().stream().collect(CollectionUtils.toArrayList())));
		}
		// Unlike the other writes, this put does not take the index lock.
		store.putWithStrings(entries);
	}

	/**
	 * Returns the revisions (commit hashes) belonging to a build, or an empty list if none are stored.
	 */
	public List<String> getRevisionsForBuild(NameWithVersion build) throws StorageException {
		byte[] value = store.getWithString(makeBuildCodeRevisionsKey(build.name(), build.version()));
		if (value == null) {
			return Collections.emptyList();
		}
		return (List<String>) StorageUtils.deserialize(value);
	}

	/**
	 * Gets the stored {@link BuildScanResult}s for the given build versions.
	 */
	public List<BuildScanResult> getScanResultsForBuilds(Collection<NameWithVersion> buildVersions)
			throws StorageException {
		List<byte @Nullable []> rawValues = store
				.getWithStrings(buildVersions.stream().map(version -> makeScanResultKey(version.name(), version.version())).toList());
		List<BuildScanResult> result = new ArrayList<>();
		for (byte[] rawValue : rawValues) {
			if (rawValue != null) {
				result.add((BuildScanResult) StorageUtils.deserialize(rawValue));
			}
		}
		return result;
	}

	/**
	 * Gets the available {@link BuildVersion}s for a build.
	 */
	public ArrayList<BuildVersion> getBuildVersions(String buildName) throws StorageException {
		byte[] entries = store.getWithString(makeBuildVersionKey(buildName));
		if (entries == null) {
			return new ArrayList<>();
		}
		return (ArrayList<BuildVersion>) StorageUtils.deserialize(entries);
	}

	/**
	 * Gets the subset of the given build names that have at least one {@link BuildVersion} present.
	 */
	public Set<String> getBuildNamesWithVersions(Collection<String> buildNames) throws StorageException {
		// The copy gives a fixed order, so the i-th raw value belongs to the i-th name.
		// List.copyOf throws on null names.
		List<String> orderedBuildNames = List.copyOf(buildNames);
		List<byte @Nullable []> rawValues = store
				.getWithStrings(orderedBuildNames.stream().map(JFrogXrayIndex::makeBuildVersionKey).toList());
		Set<String> buildNamesWithVersions = new LinkedHashSet<>();
		for (int i = 0; i < orderedBuildNames.size(); i++) {
			if (rawValues.get(i) != null) {
				buildNamesWithVersions.add(orderedBuildNames.get(i));
			}
		}
		return buildNamesWithVersions;
	}

	/**
	 * Returns the {@link BuildInfo}s belonging to the given {@link NameWithVersion build versions}.
	 */
	public Map<NameWithVersion, @Nullable BuildInfo> getBuilds(Collection<NameWithVersion> buildsWithVersion)
			throws StorageException {
		List<byte[]> entries = store.getWithStrings(buildsWithVersion.stream()
				.map(buildNameWithVersion -> makeBuildAndBuildVersionKey(buildNameWithVersion.name(), buildNameWithVersion.version())).toList());
		// The zip relies on getWithStrings returning one value per key, in key order; a missing
		// build maps to null.
		return PairList.zip(buildsWithVersion.stream().toList(), toBuilds(entries)).toMap();
	}

	/**
	 * Stores all build versions for their builds. If a build has no build versions, all build versions will be dropped for it.
	 */
	public void storeBuildVersions(PairList<String, ArrayList<BuildVersion>> buildNameWithVersions)
			throws StorageException {
		PairList<String, byte[]> values = new PairList<>();
		List<String> keysOfBuildsWithoutVersions = new ArrayList<>();
		for (Pair<String, ArrayList<BuildVersion>> buildNameWithVersion : buildNameWithVersions) {
			String key = makeBuildVersionKey(buildNameWithVersion.getFirst());
			// An empty version list means deletion: its key is removed instead of storing an empty
			// list.
			if (buildNameWithVersion.getSecond().isEmpty()) {
				keysOfBuildsWithoutVersions.add(key);
			} else {
				values.add(key, StorageUtils.serialize(buildNameWithVersion.getSecond()));
			}
		}
		runLocked(LOCK_SUFFIX, () -> {
			store.putWithStrings(values);
			store.removeWithStrings(keysOfBuildsWithoutVersions);
		});
	}

	/**
	 * For the given commit hashes {@code revisions}, returns the {@link NameWithVersion}s for builds that include them.
	 */
	public SetMap<String, NameWithVersion> getBuildsForRevisions(List<String> revisions) throws StorageException {
		SetMap<String, NameWithVersion> result = new SetMap<>();
		// Commit-hash entries are stored under the plain hash with no prefix, so the revisions are
		// used directly as keys.
		List<byte @Nullable []> entries = store.getWithStrings(revisions);
		for (int i = 0; i < entries.size(); i++) {
			byte[] entry = entries.get(i);
			if (entry != null) {
				result.addAll(revisions.get(i), (Collection<NameWithVersion>) StorageUtils.deserialize(entry));
			}
		}
		return result;
	}

	/**
	 * Overrides the newest build version for the given build names.
	 */
	public void storeLatestBuildVersions(Map<String, String> newestVersionByBuildName) throws StorageException {
		PairList<String, byte[]> values = new PairList<>();
		newestVersionByBuildName
				.forEach((buildName, latestVersion) -> values.add(EStorePrefix.LATEST_BUILD_VERSIONS + buildName,
						StringUtils.stringToBytes(latestVersion)));
		runLocked(LOCK_SUFFIX, () -> store.putWithStrings(values));
	}

	/**
	 * Returns the newest build version for each build name.
	 */
	public Map<String, String> getLatestBuildsVersions() throws StorageException {
		Map<String, String> result = new HashMap<>();
		PairList<byte[], byte[]> rawEntries = store.getEntriesStartingWith(EStorePrefix.LATEST_BUILD_VERSIONS.toString());
		for (int i = 0; i < rawEntries.size(); i++) {
			String buildName = StringUtils.bytesToString(rawEntries.getFirst(i));
			String latestVersion = StringUtils.bytesToString(rawEntries.getSecond(i));
			// Keys come back with the prefix, e.g. "n#-#app" becomes the build name "app".
			result.put(StringUtils.stripPrefix(buildName, EStorePrefix.LATEST_BUILD_VERSIONS.toString()), latestVersion);
		}
		return result;
	}

	/**
	 * Removes the whole build history for the given builds, including build versions, latest build pointers, build infos, and scan results.
	 */
	public void deleteAllVersionsForBuildNames(List<String> buildsNamesToDelete) throws StorageException {
		// The build key ends with the separator, so this removes the BuildInfo of every version of
		// the build.
		List<String> deleteKeys = buildsNamesToDelete.stream().map(JFrogXrayIndex::makeBuildKey)
				.collect(CollectionUtils.toArrayList());
		deleteKeys.addAll(buildsNamesToDelete.stream().map(JFrogXrayIndex::makeBuildVersionKey).toList());
		List<String> latestVersionKeys =
				buildsNamesToDelete.stream().map(buildName -> EStorePrefix.LATEST_BUILD_VERSIONS + buildName).toList();
		// The separator after the name limits the removal to scan results of exactly this build,
		// not of builds whose names start with it.
		deleteKeys.addAll(
				buildsNamesToDelete.stream().map(buildName -> EStorePrefix.SCAN_RESULTS + buildName + EStorePrefix.SEPARATOR).toList());

		runLocked(LOCK_SUFFIX, () -> {
			for (String deleteKey : deleteKeys) {
				store.removeByPrefix(deleteKey);
			}
			store.removeWithStrings(latestVersionKeys);
		});
	}

	/**
	 * Deletes a {@link BuildVersion} for a build, together with its scan result.
	 *
	 * If it was the last build version, the build entry and its latest version pointer will also be deleted.
	 *
	 * Otherwise the build info is updated; if it was the latest build version, the latest version pointer is moved to
	 * the next newest version.
	 */
	public void deleteBuildVersion(String buildName, String buildVersionToRemove) throws StorageException {
		// Reading, rewriting and deleting all happen under one lock, so the versions list cannot
		// change between the read and the writes.
		runLocked(LOCK_SUFFIX, () -> {
			ArrayList<BuildVersion> buildVersions = getBuildVersions(buildName);
			// Sorts newest first by createdAt, which must be an ISO-8601 instant; Instant.parse
			// throws otherwise. For example, "2024-02-01T00:00:00Z" sorts before
			// "2024-01-01T00:00:00Z".
			buildVersions.sort((versionA, versionB) -> Long.compare(Instant.parse(versionB.createdAt()).toEpochMilli(), Instant.parse(versionA.createdAt()).toEpochMilli()));
			// At least one version must be stored; getFirst throws on an empty list.
			String oldLatestVersion = buildVersions.getFirst().version();
			boolean wasLatestVersion = oldLatestVersion.equals(buildVersionToRemove);

			buildVersions.removeIf(version -> version.version().equals(buildVersionToRemove));
			// An empty list here removes the stored versions key entirely.
			storeBuildVersions(PairList.from(buildName, buildVersions));

			store.removeWithString(makeScanResultKey(buildName, buildVersionToRemove));

			// With no versions left, the build entry and the latest pointer go too; otherwise the
			// remaining newest version becomes the reference.
			if (buildVersions.isEmpty()) {
				removeBuild(buildName, oldLatestVersion);
			} else {
				updateBuild(buildName, oldLatestVersion, buildVersions, wasLatestVersion);
			}
		});
	}

	private void updateBuild(String buildName, String oldLatestVersion, ArrayList<BuildVersion> buildVersions, boolean wasLatestVersion) throws StorageException {
		// The BuildInfo is stored under the old latest version, so it is looked up with that key.
		BuildInfo oldBuildInfo = getBuilds(List.of(new NameWithVersion(buildName, oldLatestVersion))).get(new NameWithVersion(buildName, oldLatestVersion));
		// Without a stored BuildInfo there is nothing to update, and the latest pointer is left
		// unchanged.
		if (oldBuildInfo == null) {
			return;
		}
		// The list is sorted newest first, so its first element is the new latest version.
		String newLatestVersion = buildVersions.getFirst().version();
		String newLatestBuildTime = getNewLatestBuildTime(wasLatestVersion, buildVersions, oldBuildInfo);
		// The version count is reduced by exactly one for the removed version; all other fields
		// are copied from the old info.
		BuildInfo updatedBuildInfo = new BuildInfo(oldBuildInfo.name(), oldBuildInfo.buildRepository(),
				newLatestVersion, newLatestBuildTime, oldBuildInfo.numberOfVersions() - 1,
				oldBuildInfo.updatedAt(), oldBuildInfo.providerBaseUrl(), oldBuildInfo.externalProjectKey()
		);
		// storeBuilds clears every BuildInfo under this build name before writing, so the entry
		// under the old version is already gone at this point.
		storeBuilds(List.of(updatedBuildInfo));
		if (wasLatestVersion) {
			store.removeWithString(makeBuildAndBuildVersionKey(buildName, oldLatestVersion));
			storeLatestBuildVersions(Map.of(buildName, newLatestVersion));
		}
	}

	private void removeBuild(String buildName, String oldLatestVersion) throws StorageException {
		// Removes the BuildInfo of the last version and the latest pointer, e.g.
		// "b#-#app#-#1.2#-#" and "n#-#app".
		store.removeWithString(makeBuildAndBuildVersionKey(buildName, oldLatestVersion));
		store.removeWithString(EStorePrefix.LATEST_BUILD_VERSIONS.toString() + buildName);
	}

	// The build time changes only when the latest version itself was removed; it then becomes the
	// createdAt of the next newest version.
	private static String getNewLatestBuildTime(boolean wasLatestVersion, ArrayList<BuildVersion> buildVersions, BuildInfo oldBuildInfo) {
		if (wasLatestVersion) {
			return buildVersions.getFirst().createdAt();
		} else {
			return oldBuildInfo.latestBuildTime();
		}
	}

	// Scan-result keys have no trailing separator, e.g. "s#-#app#-#1.2".
	private static String makeScanResultKey(String buildName, String buildVersion) {
		return EStorePrefix.SCAN_RESULTS + buildName + EStorePrefix.SEPARATOR + buildVersion;
	}

	// One key per build name holds the whole serialized version list.
	private static String makeBuildVersionKey(String buildName) {
		return EStorePrefix.BUILD_VERSIONS + buildName + EStorePrefix.SEPARATOR;
	}

	// The key ends with the separator, so removeByPrefix on "b#-#app#-#" removes every version of
	// "app" but nothing of "app2".
	private static String makeBuildKey(String buildName) {
		return EStorePrefix.BUILDS + buildName + EStorePrefix.SEPARATOR;
	}

	private static String makeBuildAndBuildVersionKey(String buildName, String buildVersion) {
		return makeBuildKey(buildName) + buildVersion + EStorePrefix.SEPARATOR;
	}

	private static @NonNull String makeBuildCodeRevisionsKey(String buildName, String buildVersion) {
		return EStorePrefix.BUILD_CODE_REVISIONS + buildName + EStorePrefix.SEPARATOR + buildVersion;
	}

	/**
	 * Store prefixes for the different types of data stored in this index.
	 */
	private enum EStorePrefix {
		/**
		 * When searching for builds/all versions of a given build, do `BUILDS + BUILD_NAME + SEPARATOR` to prevent this from returning all builds starting with `NAME`.
		 */
		BUILDS("b"), BUILD_VERSIONS("v"), LATEST_BUILD_VERSIONS("n"), BUILD_CODE_REVISIONS("c"), SCAN_RESULTS("s");
		private static final String SEPARATOR = "#-#";

		private final String prefix;

		EStorePrefix(String prefix) {
			// The trailing separator keeps prefixes apart, so a scan with one type's prefix never
			// returns entries of another type.
			this.prefix = prefix + SEPARATOR;
		}

		@Override
		public String toString() {
			return prefix;
		}
	}
}
