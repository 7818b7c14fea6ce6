/*
 * Rewrites the external-analysis-results store so that unit test entries become test execution
 * entries. Keys of the form partition##path whose path starts with -test-/ are renamed by
 * migrateKey. For those entries, migrateValue deserializes the result map, drops the test details
 * results and folds the details' content hash and partial-report flag into each test execution.
 * Entries left with no results are dropped, and their paths are collected per thread.
 * postProcessMigratedValues then uses that collection to rewrite the commit info's file delta and
 * clears it, so both hooks must run on the thread that entered migrate.
 */
package com.melnevo.index.migration.v101_testdetails;

import com.melnevo.core.migration.migrators.MigrateVersion101Dashboards;
import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.migration.impl.storage.ClassNameMigrator;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42ParentedCommitDescriptor;
import com.melnevo.index.migration.v101_testdetails.migrated.V101ExternalAnalysisCommitInfo;
import com.melnevo.index.migration.v101_testdetails.migrated.V101ExternalAnalysisResultTestExecution;
import com.melnevo.index.migration.v101_testdetails.migrated.V101TestExecution;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResults;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ByteArrayWrapper;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETestExecutionResult;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48KeyDelta;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48Range;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48StorageKey;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestExecution;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ManagedIntArray;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestExecution;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78MultiFileRangeCoverageInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * Removes the test details from the external analysis results.
 * <ul>
 * <li>All execution results of tests are moved from the test paths to the
 * corresponding Test-Execution paths</li>
 * <li>TestDetail result class is removed along with paths of test</li>
 * <li>Unit test keys without remaining results are deleted</li>
 * </ul>
 */
@ThreadSafe
public class MigrateVersion101TestDetailsRemoval extends BranchBasedStoreBatchMigratorBase {

	/**
	 * Separates partition from uniform path, e.g. main##-test-/a/B splits into partition main and
	 * path -test-/a/B.
	 */
	private static final String PARTITION_SEPARATOR = "##";
	/**
	 * Only uniform paths with this prefix are migrated; all others, including non-test keys in
	 * commit deltas, pass through unchanged.
	 */
	private static final String TEST_PREFIX = "-test-/";

	private final ClassNameMigrator classNameMigrator;
	/**
	 * Unconverted uniform paths whose entries migrateValue dropped, keyed by the thread running
	 * migrate so that concurrent migrate calls keep separate sets; a thread's entry exists only
	 * while it is inside migrate.
	 */
	private final ConcurrentMap<Thread, Set<String>> pathsToDeletePerThread = new ConcurrentHashMap<>();

	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}

	/**
	 * Instantiates a new migrator.
	 */
	public MigrateVersion101TestDetailsRemoval() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V101, true);

		classNameMigrator = new ClassNameMigrator();
		// The two test execution types get a V66 class as unmigrated and a V101 class as migrated,
		// matching migrateValue, which casts deserialized entries to the V66 types and serializes
		// the V101 objects it builds.
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution",
				V66ExternalAnalysisResultTestExecution.class);
		classNameMigrator.registerMigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution",
				V101ExternalAnalysisResultTestExecution.class);
		classNameMigrator.registerUnmigratedClass("org.solmerio.engine.index.shared.tests.TestExecution",
				V66TestExecution.class);
		classNameMigrator.registerMigratedClass("org.solmerio.engine.index.shared.tests.TestExecution",
				V101TestExecution.class);

		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults",
				MigratedV48ExternalAnalysisResults.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult",
				MigratedV48ExternalAnalysisResult.class);
		// Test details get only an unmigrated class: migrateTestExecutionResults removes them, so
		// they are never written back.
		classNameMigrator.registerUnmigratedClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails",
				V66ExternalAnalysisResultTestDetails.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage",
				MigratedV78ExternalAnalysisResultMultiFileRangeCoverage.class);
		classNameMigrator.registerIntermediateClass(
				"org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo",
				MigratedV78MultiFileRangeCoverageInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.TestDetails",
				V66TestDetails.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.tests.ETestExecutionResult",
				V48ETestExecutionResult.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.math.Range", V48Range.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.IntList", V66IntList.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ManagedIntArray",
				V66ManagedIntArray.class);
		classNameMigrator.registerIntermediateClass("com.melnevo.index.external.ExternalAnalysisCommitInfo",
				V101ExternalAnalysisCommitInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitDescriptor",
				MigrateV42CommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.ParentedCommitDescriptor",
				MigrateV42ParentedCommitDescriptor.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.CommitAssociatedObjectBase",
				MigrateV42CommitAssociatedObjectBase.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.core.KeyDelta", V48KeyDelta.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.persistence.store.util.StorageKey",
				V48StorageKey.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ByteArrayWrapper",
				V48ByteArrayWrapper.class);
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		try {
			// The set must exist before super.migrate drives migrateValue and
			// postProcessMigratedValues, which look it up by the current thread. Removing it in
			// finally drops it after both success and an exception.
			pathsToDeletePerThread.put(Thread.currentThread(), new HashSet<>());
			super.migrate(input, output, tempStoreFactory);
		} finally {
			pathsToDeletePerThread.remove(Thread.currentThread());
		}
	}

	@Override
	public byte[] migrateValue(byte[] originalKeyBytes, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKeyBytes);
		// Keys that don't split, or whose path lacks the test prefix, come back unchanged; the
		// commit info key #-#commit#-# contains no ## and is one of them.
		if (shouldMigrateEntry(splitKey(key))) {
			MigratedV48ExternalAnalysisResults result = (MigratedV48ExternalAnalysisResults) classNameMigrator
					.deserialize(value);
			// The results are rewritten to the same test execution path that migrateKey gives the
			// key, so key and value agree.
			migrateTestExecutionResults(result,
					MigrateVersion101Dashboards.convertTestToTestExecution(splitKey(key).getUniformPath()));
			// Happens when the entry held only test details: the details list was removed and
			// there was no execution list to put back. The original, unconverted path is recorded
			// because commit deltas are filtered before their test paths are converted.
			if (result.results.isEmpty()) {
				// remove unit test paths that do not have upload results anymore
				pathsToDeletePerThread.get(Thread.currentThread()).add(splitKey(key).getUniformPath());
				return null;
			} else {
				return classNameMigrator.serialize(result);
			}
		}
		return value;
	}

	@Override
	protected void postProcessMigratedValues(PairList<byte[], byte[]> migratedValues,
			PairList<byte[], byte[]> deduplicatedMigratedValues) throws StorageException {
		// Commit info lives under this fixed key; only the first match in the batch is rewritten,
		// then the loop stops.
		byte[] commitKey = StringUtils.stringToBytes("#-#commit#-#");
		for (int i = 0; i < migratedValues.size(); i++) {
			if (Arrays.equals(migratedValues.getFirst(i), commitKey)) {
				V101ExternalAnalysisCommitInfo oldCommitInfo = (V101ExternalAnalysisCommitInfo) classNameMigrator
						.deserialize(migratedValues.getSecond(i));
				V101ExternalAnalysisCommitInfo commitInfo = migrateCommitInfo(oldCommitInfo);
				migratedValues.setSecond(i, classNameMigrator.serialize(commitInfo));
				break;
			}
		}
		// Clearing after each batch limits the delta filtering to paths dropped in the same batch
		// as the commit entry.
		pathsToDeletePerThread.get(Thread.currentThread()).clear();
	}

	private static void migrateTestExecutionResults(MigratedV48ExternalAnalysisResults result,
			String testExecutionPath) {
		// The details list is removed whether or not execution results exist, so an entry holding
		// only details ends up empty.
		List<MigratedV48ExternalAnalysisResult<?>> testDetailsResults = result.results
				.remove("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails");
		List<MigratedV48ExternalAnalysisResult<?>> testExecutionResults = result.results
				.get("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution");
		if (testExecutionResults != null) {
			Optional<V66ExternalAnalysisResultTestDetails> testDetailsResult = getTestDetailsResults(
					testDetailsResults);
			// Without a details result the flag defaults to false and the hash to null, and every
			// execution in the list receives the same pair.
			boolean partOfPartialReport = testDetailsResult
					.map(V66ExternalAnalysisResultTestDetails::isPartOfPartialReport).orElse(false);
			String hash = testDetailsResult.map(V66ExternalAnalysisResultTestDetails::getTestDetails)
					.map(V66TestDetails::getContent).orElse(null);
			List<MigratedV48ExternalAnalysisResult<?>> migratedTestExecutions = CollectionUtils.map(testExecutionResults,
					analysisResult -> migrateTestExecutionResult(hash, partOfPartialReport, analysisResult,
							testExecutionPath));
			result.results.put(
					"org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution",
					migratedTestExecutions);
		}
	}

	private static Optional<V66ExternalAnalysisResultTestDetails> getTestDetailsResults(
			List<MigratedV48ExternalAnalysisResult<?>> testDetailsResults) {
		// A missing list gives an empty Optional. Otherwise one element chosen by
		// CollectionUtils.getAny is used, and any further details results are ignored.
		if (testDetailsResults != null) {
			V66ExternalAnalysisResultTestDetails testDetailsResult = (V66ExternalAnalysisResultTestDetails) CollectionUtils
					.getAny(testDetailsResults);
			return Optional.ofNullable(testDetailsResult);
		}
		return Optional.empty();
	}

	private static V101ExternalAnalysisResultTestExecution migrateTestExecutionResult(String hash,
			boolean partOfPartialReport, MigratedV48ExternalAnalysisResult<?> analysisResult,
			String testExecutionUniformPath) {
		V66ExternalAnalysisResultTestExecution testExecutionResult = (V66ExternalAnalysisResultTestExecution) analysisResult;
		V66TestExecution oldTestExecution = testExecutionResult.testExecution;
		// The old execution is changed in place before wrapping, so the V101 object built next
		// carries the test execution path, not the test path.
		oldTestExecution.setUniformPath(testExecutionUniformPath);
		V101TestExecution testExecution = new V101TestExecution(oldTestExecution, hash);
		return new V101ExternalAnalysisResultTestExecution(testExecution, partOfPartialReport);
	}

	@Override
	protected byte[] migrateKey(byte[] originalKey) {
		String key = StringUtils.bytesToString(originalKey);
		PartitionAndPath partitionAndPath = splitKey(key);
		if (shouldMigrateEntry(partitionAndPath)) {
			String testExecutionUniformPath = MigrateVersion101Dashboards
					.convertTestToTestExecution(partitionAndPath.getUniformPath());
			// The partition is kept and only the path is converted, so main##-test-/a/B becomes
			// main## plus whatever convertTestToTestExecution returns for -test-/a/B.
			return StringUtils
					.stringToBytes(partitionAndPath.getPartition() + PARTITION_SEPARATOR + testExecutionUniformPath);
		}
		return originalKey;
	}

	private static boolean shouldMigrateEntry(PartitionAndPath partitionAndPath) {
		if (partitionAndPath == null) {
			return false;
		}
		return shouldMigrateUniformPath(partitionAndPath.getUniformPath());
	}

	private static boolean shouldMigrateUniformPath(String uniformPath) {
		return uniformPath.startsWith(TEST_PREFIX);
	}

	private static PartitionAndPath splitKey(String originalKey) {
		// String.split treats ## as a regex and drops trailing empty strings. So x## gives one
		// component and a####b gives three, and both are rejected, while ##p gives an empty
		// partition and is accepted.
		String[] components = originalKey.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}

	private V101ExternalAnalysisCommitInfo migrateCommitInfo(V101ExternalAnalysisCommitInfo externalAnalysisCommitInfo) {
		V48KeyDelta originalFileDelta = externalAnalysisCommitInfo.fileDelta;
		// Both key lists of the file delta go through the same filter and conversion, and the
		// delta is replaced by a new one rather than edited.
		List<V48StorageKey> addedOrChanged = migrateStorageKeys(originalFileDelta.getAddedOrChangedKeysAsStrings());
		List<V48StorageKey> deleted = migrateStorageKeys(originalFileDelta.getDeletedKeysAsStrings());
		externalAnalysisCommitInfo.fileDelta = new V48KeyDelta(addedOrChanged, deleted);
		return externalAnalysisCommitInfo;
	}

	private List<V48StorageKey> migrateStorageKeys(List<String> keys) {
		// Paths are matched in their unconverted form, as migrateValue recorded them, before test
		// paths are converted below; removeAll changes the list passed in.
		keys.removeAll(pathsToDeletePerThread.get(Thread.currentThread()));
		return keys.stream().map(MigrateVersion101TestDetailsRemoval::migrateUniformPathIfNeeded)
				.map(V48StorageKey::new).toList();
	}

	private static String migrateUniformPathIfNeeded(String uniformPath) {
		if (shouldMigrateUniformPath(uniformPath)) {
			return MigrateVersion101Dashboards.convertTestToTestExecution(uniformPath);
		}
		return uniformPath;
	}

}
