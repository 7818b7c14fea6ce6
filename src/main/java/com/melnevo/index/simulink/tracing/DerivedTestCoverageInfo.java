package com.melnevo.index.simulink.tracing;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.solmerio.engine.index.shared.SimulinkModelInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Holds per-element source mappings and the line coverage derived from them. The counts are
 * persisted, while the lookup map and line sets are transient working state.
 */
@IndexValueClass
public class DerivedTestCoverageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Coverage information for several elements. Generally, the first element has
	 * the coverable and covered lines counts referring to the end result.
	 */
	@JsonProperty
	private final List<ElementCoverageInfo> infos;

	/** Map so we can speed up efforts when accessing elements by block ID. */
	private transient Map<String, ElementCoverageInfo> idToInfo;

	@IndexValueClass
	private static class ElementCoverageInfo implements Serializable, Comparable<ElementCoverageInfo> {

		private static final long serialVersionUID = 1L;

		/** ID of the SIMULINK element (rather, the associated block). */
		@JsonProperty
		private final String elementId;

		/** Number of coverable lines in mapped locations. */
		@JsonProperty
		private int coverableLines;

		/** Number of covered lines in mapped locations. */
		@JsonProperty
		private int coveredLines;

		/** Locations in source code that this element maps to. */
		@JsonProperty
		private final List<TextRegionLocation> mappedLocations;

		/** See {@link #coverableLines}. */
		private transient Set<String> coverableLineLocations;
		/** See {@link #coveredLines}. */
		private transient Set<String> coveredLineLocations;

		public ElementCoverageInfo(String elementId) {
			this.mappedLocations = new ArrayList<>();
			this.elementId = elementId;
		}

		public void removeSourceFiles(Set<String> deletedFiles) {
			mappedLocations.removeIf(location -> deletedFiles.contains(location.getUniformPath()));
		}

		@Override
		public int compareTo(ElementCoverageInfo theirs) {
			return this.elementId.compareTo(theirs.elementId);
		}

		/** See {@link #elementId}. */
		public String getElementId() {
			return elementId;
		}

		/**
		 * Compacts {@link #mappedLocations} by sorting them and merging adjacent
		 * locations into one.
		 */
		public void compactMappedLocations() {
			// Regions are sorted by path and then by start line, which canJoinLocations relies on.
			// Iterating over a sorted copy allows mappedLocations to be rebuilt in place.
			List<TextRegionLocation> copy = CollectionUtils.sort(mappedLocations,
					Comparator.comparing(TextRegionLocation::getUniformPath)
							.thenComparingInt(TextRegionLocation::getRawStartLine));
			mappedLocations.clear();
			TextRegionLocation previousLocation = null;
			for (TextRegionLocation location : copy) {
				if (previousLocation != null && canJoinLocations(previousLocation, location)) {
					previousLocation = extendLocation(previousLocation, location);
					// The previous region was already added, so it is replaced by the extended
					// one. The add below then appends either the merged region or a fresh one.
					mappedLocations.remove(mappedLocations.size() - 1);
				} else {
					previousLocation = location;
				}
				mappedLocations.add(previousLocation);
			}
		}

		/** This relies on pre-sorting of inputs! */
		private static boolean canJoinLocations(TextRegionLocation previousLocation, TextRegionLocation location) {
			return previousLocation.getUniformPath().equals(location.getUniformPath())
					&& previousLocation.getRawEndLine() + 1 >= location.getRawStartLine();
		}

		private static TextRegionLocation extendLocation(TextRegionLocation previousLocation,
				TextRegionLocation location) {
			// The -1 offsets mean the merged region is stored by lines only.
			return new TextRegionLocation(previousLocation.getUniformPath(), -1, -1,
					previousLocation.getRawStartLine(),
					Math.max(previousLocation.getRawEndLine(), location.getRawEndLine()));
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(elementId).append(": ").append(coveredLines).append("/").append(coverableLines);
			for (TextRegionLocation location : mappedLocations) {
				builder.append("\n  ").append(location.toLocationString());
			}
			return builder.toString();
		}
	}

	{
		this.infos = new ArrayList<>();
	}

	/** Removes all mapped locations that lie in the given deleted files. */
	public void removeSourceFiles(Set<String> deletedFiles) {
		infos.forEach(info -> info.removeSourceFiles(deletedFiles));
		// The cached lookup map is cleared after every structural change and rebuilt lazily on the
		// next lookup.
		idToInfo = null;
	}

	/**
	 * Adjusts the coverage infos to the blocks of the given model: infos of
	 * elements no longer in the model are removed and empty infos are added for
	 * new elements.
	 */
	public void adjustToModel(SimulinkModelInfo modelInfo) {
		// The model name is kept as an ID so the info for the model root is kept or created.
		Set<String> allBlockIds = new HashSet<>(modelInfo.getBlockIds());
		allBlockIds.add(modelInfo.getModelName());
		// Infos of removed blocks are dropped first. Then the remaining IDs are subtracted, so
		// only blocks without an info yet receive an empty one.
		infos.removeIf(info -> !allBlockIds.contains(info.elementId));
		allBlockIds.removeAll(new HashSet<>(CollectionUtils.map(infos, info -> info.elementId)));
		for (String id : allBlockIds) {
			infos.add(new ElementCoverageInfo(id));
		}
		idToInfo = null;
	}

	/** Inserts a new mapping to source coverage into this info object. */
	public void insertSourceLocation(String elementId, TextRegionLocation location) {
		ElementCoverageInfo coverageInfo = getInfo(elementId);
		// Locations for IDs without an info are silently ignored, so adjustToModel must have run
		// beforehand for them to be recorded.
		if (coverageInfo != null) {
			coverageInfo.mappedLocations.add(location);
		}
	}

	/** Accesses the {@link ElementCoverageInfo} associated with the given block. */
	private ElementCoverageInfo getInfo(String elementId) {
		ensureIdToInfo();
		return idToInfo.get(elementId);
	}

	private void ensureIdToInfo() {
		if (idToInfo == null) {
			// Collectors.toMap throws IllegalStateException if two infos share an element ID.
			idToInfo = infos.stream().collect(Collectors.toMap(ElementCoverageInfo::getElementId, x -> x));
		}
	}

	/** Returns all source uniform paths mapped by this object. */
	public Stream<String> getSourceUniformPathAsStream() {
		return infos.stream().flatMap(info -> info.mappedLocations.stream()).map(ElementLocation::getUniformPath);
	}

	/** Recalculates the coverable/covered lines. */
	public void recalculateCoverage(Map<String, LineCoverageInfo> sourcePathToCoverageInfo) {
		for (ElementCoverageInfo info : infos) {
			// The line sets are reset for every info before any lines are added, because updating
			// a child also writes into its ancestors' sets. Using sets means a line mapped by both
			// a child and its parent counts only once for the parent.
			info.coverableLineLocations = new HashSet<>();
			info.coveredLineLocations = new HashSet<>();
			info.compactMappedLocations();
		}
		// getAffectedInfos reads idToInfo directly, so the map must be built before the loop.
		ensureIdToInfo();
		for (ElementCoverageInfo info : infos) {
			List<ElementCoverageInfo> affected = getAffectedInfos(info);
			for (TextRegionLocation location : info.mappedLocations) {
				updateAffectedForLocation(affected, location, sourcePathToCoverageInfo);
			}
		}
		for (ElementCoverageInfo info : infos) {
			info.coverableLines = info.coverableLineLocations.size();
			info.coveredLines = info.coveredLineLocations.size();
		}
	}

	private static void updateAffectedForLocation(List<ElementCoverageInfo> affected, TextRegionLocation location,
			Map<String, LineCoverageInfo> sourcePathToCoverageInfo) {
		// Every mapped location's path must have an entry in the given map.
		LineCoverageInfo coverageInfo = sourcePathToCoverageInfo.get(location.getUniformPath());
		for (int line = location.getRawStartLine(); line <= location.getRawEndLine(); line++) {
			ELineCoverage coverage = coverageInfo.getLineCoverage(line);
			if (coverage != null) {
				// The key combines the path and the line, so the same line number in different
				// files counts separately and repeated mappings of one line count once.
				String locationString = location.getUniformPath() + ":" + line;
				switch (coverage) {
				case FULLY_COVERED:
				case PARTIALLY_COVERED:
					affected.forEach(affectedInfo -> affectedInfo.coveredLineLocations.add(locationString));
					// fall through: covered lines are also coverable
				case NOT_COVERED:
					affected.forEach(affectedInfo -> affectedInfo.coverableLineLocations.add(locationString));
				default:
				}
			}
		}
	}

	private List<ElementCoverageInfo> getAffectedInfos(ElementCoverageInfo info) {
		List<ElementCoverageInfo> affected = new ArrayList<>();
		affected.add(info);
		String nestedId = info.getElementId();
		while (nestedId.contains("/")) {
			// Walks up the element hierarchy by dropping the last '/' segment, so "m/a/b" also
			// affects "m/a" and then "m". Ancestors without an info are skipped, but the walk
			// continues past them until an ID without '/' is reached.
			nestedId = StringUtils.removeLastPart(nestedId, '/');
			ElementCoverageInfo nestedInfo = idToInfo.get(nestedId);
			if (nestedInfo != null) {
				affected.add(nestedInfo);
			}
		}
		return affected;
	}

	/** Sorts the object content for efficient lookup or output. */
	public void sort() {
		// Infos are ordered by element ID, and each info's regions by their location string.
		Collections.sort(infos);
		for (ElementCoverageInfo info : infos) {
			Collections.sort(info.mappedLocations, Comparator.comparing(TextRegionLocation::toLocationString));
		}
	}

	/**
	 * Returns the number of coverable lines stored in the first
	 * {@link ElementCoverageInfo}. This is an easy way to determine if this derived
	 * info contains relevant coverage data.
	 */
	public int getFirstInfoCoverableLines() {
		// With no infos, both counts are 0.
		if (infos.isEmpty()) {
			return 0;
		}
		return infos.get(0).coverableLines;
	}

	/**
	 * Returns the number of covered lines stored in the first
	 * {@link ElementCoverageInfo}. This is an easy way to determine if this
	 * derived info contains relevant coverage data.
	 */
	public int getFirstInfoCoveredLines() {
		if (infos.isEmpty()) {
			return 0;
		}
		return infos.get(0).coveredLines;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (ElementCoverageInfo info : infos) {
			builder.append(info.toString()).append("\n");
		}
		return builder.toString();
	}

}
