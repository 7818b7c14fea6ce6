package com.melnevo.index.report;

import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.resource.ReportContentIndexBase.ReportContent;
import com.melnevo.index.resource.SapScovReportContentIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Adds the execution counts of ABAP processing blocks from the added or changed coverage analyzer (SCOV) reports to
 * the usage counts of the methods in the {@link MethodUsageCountIndex}. A report line is
 * {@code <block key>->count}; the block key is mapped to its source location with the
 * {@link AbapScovMethodMappingIndex} and from there to the method whose region overlaps it. The counts of an all-delta
 * report (first line {@code #all-delta=true}) are added to the stored counts, those of other reports are the
 * accumulated counts and replace them.
 */
public class UsageDataReportIntegrator extends AnalysisReportIntegratorBase {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SapScovReportContentIndex reportContentIndex;

	@DeltaSource(SapScovReportContentIndex.class)
	private KeyDelta reportContentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapScovMethodMappingIndex methodMappingIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MethodInfoIndex methodInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodUsageCountIndex methodUsageCountIndex;

	@Override
	public void executeReportIntegration() throws StorageException {
		List<ReportContent> reports = reportContentIndex
				.getReportContents(reportContentDelta.getAddedOrChangedKeysAsStrings());
		Map<String, SourceLocation> locations = new HashMap<>();
		methodMappingIndex.getAllEntries().forEach((path, mappings) -> locations.putAll(mappings));
		Map<String, Long> counts = new HashMap<>();
		for (ReportContent report : reports) {
			if (report == null) {
				continue;
			}
			List<String> lines = StringUtils.splitLinesAsList(report.content);
			boolean allDelta = !lines.isEmpty()
					&& lines.getFirst().equals(AbapGitImporter.COVERAGE_FILE_ALL_DELTA_OPTION + "true");
			Set<String> reportMethodKeys = new HashSet<>();
			for (String line : lines) {
				String[] keyAndCount = line.split(AbapGitImporter.COVERAGE_FILE_COUNT_SEPARATOR);
				SourceLocation location = locations.get(keyAndCount[0]);
				if (keyAndCount.length != 2 || location == null) {
					continue;
				}
				String methodKey = findMethodKey(location);
				if (methodKey != null) {
					long count = Long.parseLong(keyAndCount[1].trim());
					if (allDelta) {
						count += counts.computeIfAbsent(methodKey, this::getStoredCount);
					} else if (!reportMethodKeys.add(methodKey)) {
						count += counts.get(methodKey);
					}
					counts.put(methodKey, count);
				}
			}
		}
		PairList<String, Long> values = new PairList<>();
		counts.forEach(values::add);
		methodUsageCountIndex.setValues(values);
	}

	/** Returns the stored usage count of the method, 0 if there is none. */
	private long getStoredCount(String methodKey) {
		try {
			Long count = methodUsageCountIndex.getValue(methodKey);
			return count == null ? 0 : count;
		} catch (StorageException e) {
			throw new IllegalStateException("Could not read the usage count of " + methodKey, e);
		}
	}

	/** Returns the key of the method whose lines overlap the location, or null if there is none. */
	private @Nullable String findMethodKey(SourceLocation location) throws StorageException {
		TokenElementInfo element = tokenElementIndex.getTokenElement(location.getUniformPath());
		if (element == null) {
			return null;
		}
		LineOffsetConverter converter = new LineOffsetConverter(element.getText());
		for (AssociatedMethodInfo method : methodInfoIndex.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(
				List.of(UniformPath.parse(location.getUniformPath())))) {
			if (converter.getLine(method.getAssociatedRegion().getStart()) <= location.getRegion().getEnd()
					&& converter.getLine(method.getAssociatedRegion().getEnd()) >= location.getRegion().getStart()) {
				return method.getKey();
			}
		}
		return null;
	}
}
