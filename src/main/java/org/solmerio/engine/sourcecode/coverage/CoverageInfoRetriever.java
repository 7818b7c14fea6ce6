package org.solmerio.engine.sourcecode.coverage;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Collects the coverage that a coverage report parser reads, per uniform path: line coverage and probe coverage.
 */
public class CoverageInfoRetriever {

	/** Whether the coverage comes from an uploaded report; passed on to the probe coverage. */
	private final boolean uploaded;

	/** The line coverage by uniform path. */
	private final Map<String, LineCoverageInfo> lineCoverage = new TreeMap<>();

	/** The probe coverage by uniform path. */
	private final Map<String, ProbeCoverageInfo> probeCoverage = new TreeMap<>();

	/** Constructor. */
	public CoverageInfoRetriever(boolean uploaded) {
		this.uploaded = uploaded;
	}

	/** Returns the line coverage of the path, creating an empty one (not method accurate) if there is none. */
	public LineCoverageInfo getOrCreateLineCoverageInfo(String uniformPath) {
		return lineCoverage.computeIfAbsent(uniformPath, path -> new LineCoverageInfo(false));
	}

	/** Returns the probe coverage of the path, creating an empty one if there is none. */
	public ProbeCoverageInfo getOrCreateProbeCoverageInfo(String uniformPath) {
		return probeCoverage.computeIfAbsent(uniformPath, path -> new ProbeCoverageInfo(uploaded));
	}

	/** Adds line coverage of the path, merging it with coverage collected before. */
	public void addLineCoverage(String uniformPath, LineCoverageInfo coverage) {
		lineCoverage.merge(uniformPath, coverage, LineCoverageInfo::mergeInfos);
	}

	/** Returns the line coverage by uniform path. */
	public Map<String, LineCoverageInfo> getAllLineCoverage() {
		return lineCoverage;
	}

	/** Returns the probe coverage by uniform path. */
	public Map<String, ProbeCoverageInfo> getAllProbeCoverage() {
		return probeCoverage;
	}

	/** Returns the uniform paths with line or probe coverage, sorted. */
	public Set<String> getAllPaths() {
		Set<String> paths = new TreeSet<>(lineCoverage.keySet());
		paths.addAll(probeCoverage.keySet());
		return paths;
	}
}
