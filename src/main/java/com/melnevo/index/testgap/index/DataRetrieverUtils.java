/*
 * Builds unassessed test gap data: cross-annotated execution timestamps seed a per-location map,
 * test infos are merged in keeping the latest, and test-code flags are fetched for all method
 * paths in one batch before each method becomes an entry.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Combines method and test information into {@link UnassessedTestGapData}. */
public final class DataRetrieverUtils {

	private DataRetrieverUtils() {
		// utility class
	}

	/**
	 * Creates the data of the methods. The last test of a method is the latest of its test infos (of any partition)
	 * and its cross-annotated executions.
	 */
	public static UnassessedTestGapData createUnassessedTestGapData(List<AssociatedMethodInfo> methodInfos,
			List<AssociatedMethodTestInfo> testInfos, CrossAnnotator crossAnnotator,
			ExtendedResourceTypeIndex extendedResourceTypeIndex) throws StorageException {
		Map<MethodLocation, Long> lastTestTimestamps = new HashMap<>(
				crossAnnotator.getLastExecutionTimestamps(CollectionUtils.map(methodInfos, AssociatedMethodInfo::getLocation)));
		for (AssociatedMethodTestInfo testInfo : testInfos) {
			// Math::max keeps the newest timestamp per location, so a cross execution at 100 and
			// test infos at 150 and 120 yield 150.
			lastTestTimestamps.merge(testInfo.getLocation(), testInfo.getTimestamp(), Math::max);
		}
		List<String> paths = CollectionUtils.map(methodInfos, info -> info.getUniformPath().toString());
		// Flags are read by position, so paths must keep the order of methodInfos;
		// Boolean.TRUE.equals treats a null flag as not test code.
		List<Boolean> testCode = extendedResourceTypeIndex.isTestCode(paths);
		UnassessedTestGapData data = new UnassessedTestGapData();
		for (int i = 0; i < methodInfos.size(); i++) {
			AssociatedMethodInfo info = methodInfos.get(i);
			// Methods with no timestamp get NOT_TESTED, and the issue id is left null.
			data.addMethod(new UnassessedMethodData(info.getLocation(), info.getMethodName(),
					info.getLineBasedRegion(), info.getCreationTimestamp(), info.getLastChangedTimestamp(),
					lastTestTimestamps.getOrDefault(info.getLocation(), UnassessedTestGapData.NOT_TESTED),
					info.isTrivial(), Boolean.TRUE.equals(testCode.get(i)), null));
		}
		return data;
	}
}
