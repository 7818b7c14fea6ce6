package com.melnevo.index.testgap.index;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Retrieves data for the set of methods changed in the context of a given issue, along with the tests that
 * execute them.
 */
public class SingleIssueDataRetriever implements ITgaDataRetriever {

	/** Partitions for which the coverage is retrieved. */
	private final List<String> partitions;

	/** Cross annotator providing the data. */
	private final CrossAnnotator crossAnnotator;

	private final TgaDataRetrieverIndexes dataRetrieverIndexes;

	private final String issueId;

	/** Creates a data retriever with the given parameters. */
	public SingleIssueDataRetriever(String issueId, List<String> partitions,
									TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator) {
		this.issueId = issueId;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
	}

	/** Creates a data retriever with the given parameters. */
	public SingleIssueDataRetriever(List<String> partitions, TgaDataRetrieverIndexes dataRetrieverIndexes,
			CrossAnnotator crossAnnotator) {
		// The no-issue pseudo issue selects methods changed in commits without an issue link.
		this(MethodIssueIndex.NO_ISSUE.getInternalId(), partitions, dataRetrieverIndexes, crossAnnotator);
	}

	@Override
	public UnassessedTestGapData fetchData() throws StorageException {
		// The index may return null for an issue with no changed methods; an empty map then yields
		// empty data instead of a failure.
		Map<MethodLocation, Long> mapping = dataRetrieverIndexes.getMethodIssueIndex().getMappingForIssueId(issueId);
		return createUnassessedData(partitions,
				CollectionUtils.emptyIfNull(mapping, HashMap::new));
	}

	/** Creates unassessed data of the issue specific methods. */
	private UnassessedTestGapData createUnassessedData(List<String> partitions, Map<MethodLocation, Long> lastChangeInIssuePerMethod) throws StorageException {
		// Only path and region are kept; the per-method timestamps are reapplied later from the
		// original map.
		PairList<String, OffsetBasedRegion> methodPathsAndRegions = lastChangeInIssuePerMethod.keySet()
				.stream()
				.map(location -> new Pair<>(location.getUniformPath().toString(), location.getRegion()))
				.collect(PairList.toPairList());

			List<AssociatedMethodInfo> issueSpecificMethodInfos =  dataRetrieverIndexes.getMethodInfoIndex()
					.getMethodInfosForExactPathsAndRegions(methodPathsAndRegions);

			// The partition update times are passed along with the partitions so that test info is
			// tied to each partition's latest data.
			List<AssociatedMethodTestInfo> issueSpecificTestInfos = dataRetrieverIndexes.getMethodLastTestedIndex()
						.getTestInfosForPartitionsAndPathsAndRegions(partitions, methodPathsAndRegions,
								dataRetrieverIndexes.getPartitionLastUpdateIndex().getPartitionToLastUpdateMap());

		UnassessedTestGapData dataWithIncorrectLastChangeTimestamps =
				DataRetrieverUtils.createUnassessedTestGapData(issueSpecificMethodInfos,
						issueSpecificTestInfos, crossAnnotator, dataRetrieverIndexes.getExtendedResourceTypeIndex());
		// The generic helper fills in each method's overall last change; this replaces it with the
		// last change inside the issue, which is what the issue view measures.
		return fixLastChangeTimestamp(dataWithIncorrectLastChangeTimestamps, lastChangeInIssuePerMethod);
	}

	/** Replaces the last change timestamp of each method with its last change within the issue. */
	private static UnassessedTestGapData fixLastChangeTimestamp(UnassessedTestGapData data, Map<MethodLocation, Long> lastChangeInIssuePerMethod) {
		UnassessedTestGapData fixedData = new UnassessedTestGapData();
		for (UnassessedTestGapData.UnassessedMethodData method : data.getMethods()) {
			// Every returned method was looked up from this map's own keys, so a missing timestamp
			// means the location no longer matches the lookup key.
			Long lastChangeTimestamp = lastChangeInIssuePerMethod.get(method.getLocation());
			CCSMAssert.isNotNull(lastChangeTimestamp,
					"Couldn't fix last change timestamp for " + method + ". This is a programming error");
			fixedData.addMethod(method.withLastChangeTimestamp(lastChangeTimestamp));
		}
		return fixedData;
	}
}
