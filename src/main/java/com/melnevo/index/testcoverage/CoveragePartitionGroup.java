package com.melnevo.index.testcoverage;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A group of coverage partitions that forms one coverage metric: the partitions matching a pattern (ignoring case),
 * with the metric partitions the coverable and covered amounts are stored in.
 */
public class CoveragePartitionGroup {

	private final Pattern pattern;

	private final String coveredPartition;

	private final String coverablePartition;

	/** Constructor. */
	public CoveragePartitionGroup(String pattern, String coveredPartition, String coverablePartition) {
		this.pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		this.coveredPartition = coveredPartition;
		this.coverablePartition = coverablePartition;
	}

	/** Returns the coverage partitions of this group among the given ones. */
	public List<String> filterPartitions(List<String> partitions) {
		return partitions.stream().filter(partition -> pattern.matcher(partition).matches()).toList();
	}

	/** Returns the metric partition the covered amounts are stored in. */
	public String getCoveredPartition() {
		return coveredPartition;
	}

	/** Returns the metric partition the coverable amounts are stored in. */
	public String getCoverablePartition() {
		return coverablePartition;
	}

	@Override
	public String toString() {
		return pattern.pattern() + " -> " + coveredPartition + "/" + coverablePartition;
	}
}
