/*
 * Rewrites entries of the "external-analysis-results" store whose uniform path starts with
 * "-test-", shortening the test name in both the key and the stored test executions. The test name
 * is the last path segment. Keys are split at "##" into partition and path, and keys that do not
 * split into exactly two parts stay as they are. Values are read through a ClassNameMigrator, so
 * the class set registered in the constructor must be in place before migrateValue runs. Key and
 * value go through the same truncate function, which keeps a rewritten key and the path inside its
 * value in step.
 */
package com.melnevo.index.migration;

import com.melnevo.migration.impl.storage.ClassNameMigrator;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResult;
import com.melnevo.index.migration.v48_external_analysis_result.migrated.MigratedV48ExternalAnalysisResults;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48ETestExecutionResult;
import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48Range;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ExternalAnalysisResultTestExecution;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66IntList;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66ManagedIntArray;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestDetails;
import com.melnevo.index.migration.v66_multifilerangecoverage.unmigrated.V66TestExecution;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78ExternalAnalysisResultMultiFileRangeCoverage;
import com.melnevo.index.migration.v78_multifilerangecoverage.migrated.MigratedV78MultiFileRangeCoverageInfo;
import com.melnevo.index.report.testexecution.junit.JUnitReportParser;

import java.util.List;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Migration truncating test paths in the keys and values of the external analysis results store. */
@ThreadSafe
public class MigrateVersion97TestPathTruncation extends BranchBasedStoreBatchMigratorBase {

	/** Separator between partition and uniform path in store keys. */
	private static final String PARTITION_SEPARATOR = "##";

	/**
	 * Prefix marking test entries; entries whose path lacks it are never changed.
	 */
	private static final String TEST_PREFIX = "-test-";

	/**
	 * System property enabling the truncation of long parameterized JUnit test names.
	 */
	public static final String ASSUME_JUNIT_TOGGLE_PROPERTY = "com.melnevo.migration.97.assume.junit";

	/**
	 * Shared by all values this migrator instance handles, and filled once in the constructor.
	 */
	private final ClassNameMigrator classNameMigrator = new ClassNameMigrator();

	public MigrateVersion97TestPathTruncation() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V97, true);
		// Each registration maps a fully qualified class name found in serialized store data to
		// the local class used to rebuild it during deserialization.
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults",
				MigratedV48ExternalAnalysisResults.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResult",
				MigratedV48ExternalAnalysisResult.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestDetails",
				V66ExternalAnalysisResultTestDetails.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution",
				V66ExternalAnalysisResultTestExecution.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultMultiFileRangeCoverage",
				MigratedV78ExternalAnalysisResultMultiFileRangeCoverage.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.MultiFileRangeCoverageInfo",
				MigratedV78MultiFileRangeCoverageInfo.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.sourcecode.coverage.TestDetails",
				V66TestDetails.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.tests.TestExecution",
				V66TestExecution.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.engine.index.shared.tests.ETestExecutionResult",
				V48ETestExecutionResult.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.math.Range", V48Range.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.IntList", V66IntList.class);
		classNameMigrator.registerIntermediateClass("org.solmerio.lib.commons.collections.ManagedIntArray",
				V66ManagedIntArray.class);
	}

	@Override
	public String getStoreName() {
		return "external-analysis-results";
	}

	@Override
	public byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		String key = StringUtils.bytesToString(originalKey);
		// The entry check runs again from the key, so values under non-test keys are returned
		// without being deserialized.
		if (shouldMigrateEntry(splitKey(key))) {
			// The cast requires every test-entry value to be an ExternalAnalysisResults object.
			// Its results map is keyed by the stored class name of each result kind.
			MigratedV48ExternalAnalysisResults result = (MigratedV48ExternalAnalysisResults) classNameMigrator
					.deserialize(value);
			List<MigratedV48ExternalAnalysisResult<?>> testExecutionResults = result.results
					.get("org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultTestExecution");
			// Without test execution results the original bytes are returned, so no
			// re-serialization happens.
			if (testExecutionResults != null) {
				for (MigratedV48ExternalAnalysisResult<?> analysisResult : testExecutionResults) {
					// The cast relies on the list under that key holding only test execution
					// results.
					V66ExternalAnalysisResultTestExecution testExecutionResult = (V66ExternalAnalysisResultTestExecution) analysisResult;
					testExecutionResult.testExecution
							.setUniformPath(truncate(testExecutionResult.testExecution.getUniformPath()));
				}
				return classNameMigrator.serialize(result);
			}
		}
		return value;
	}

	/**
	 * Shortens only the last segment. Resolving ".." plus the new name against the converted path
	 * replaces that segment and keeps the parent path; e.g. a long test name under a test class
	 * path ends up under the same class path.
	 */
	private static String truncate(String uniformPath) {
		UniformPath convert = UniformPathCompatibilityUtil.convert(uniformPath);
		String testName = convert.getLastSegment();
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case;
		// when it is absent, the JUnit step is skipped.
		if (Boolean.getBoolean(ASSUME_JUNIT_TOGGLE_PROPERTY)) {
			testName = JUnitReportParser.truncateLongParameterizedTests(testName);
		}
		// General length limit, applied in every case and after the optional JUnit step.
		testName = TestExecution.Builder.truncateIfNeeded(testName);
		return convert.resolve(RelativeUniformPath.of("..", testName)).toString();
	}

	@Override
	protected byte[] migrateKey(byte[] originalKey) {
		String key = StringUtils.bytesToString(originalKey);
		PartitionAndPath partitionAndPath = splitKey(key);
		if (shouldMigrateEntry(partitionAndPath)) {
			// Rebuilds the key as partition, "##" and truncated path, the same layout splitKey
			// parses.
			return StringUtils.stringToBytes(partitionAndPath.getPartition() + PARTITION_SEPARATOR
					+ truncate(partitionAndPath.getUniformPath()));
		}
		return originalKey;
	}

	private static boolean shouldMigrateEntry(PartitionAndPath partitionAndPath) {
		// A null from splitKey marks a key that is not in partition##path form.
		if (partitionAndPath == null) {
			return false;
		}
		return partitionAndPath.getUniformPath().startsWith(TEST_PREFIX);
	}

	private static PartitionAndPath splitKey(String originalKey) {
		// String.split takes a regex and drops trailing empty parts. So "a##b" gives two parts,
		// while "a##b##c" gives three and "a##" gives one, and both are rejected below.
		String[] components = originalKey.split(PARTITION_SEPARATOR);
		if (components.length != 2) {
			return null;
		}
		return new PartitionAndPath(components[0], components[1]);
	}
}
