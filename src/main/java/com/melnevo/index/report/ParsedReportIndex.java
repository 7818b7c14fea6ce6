package com.melnevo.index.report;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** The import infos parsed from each report, by report path, with the connector the report came from. */
@Index(name = ParsedReportIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = ExternalAnalysisImportInfo.class)
public class ParsedReportIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "parsed-reports";

	/** The stored reports by report path. */
	private final SimpleCrudIndex<String, StoredReport> reports;

	/** Constructor. */
	public ParsedReportIndex(IStore store) {
		reports = new SimpleCrudIndex<>(store, ISerializer.forString(), ISerializer.forSerializable());
	}

	/** Returns the parsed report of each given path, in the same order; null for a path without one. */
	public List<@Nullable ParsedReport> getReports(List<String> reportPaths) throws StorageException {
		return CollectionUtils.map(reports.get(reportPaths),
				stored -> stored == null ? null : stored.toParsedReport());
	}

	/** Returns the paths of the reports with import infos in the given partition, or empty if there are none. */
	public Optional<Set<String>> getAllReportsForPartition(String partition) throws StorageException {
		Set<String> paths = new TreeSet<>();
		reports.getEntries().forEach((path, stored) -> {
			if (stored.infos().stream().anyMatch(info -> partition.equals(info.getPartition()))) {
				paths.add(path);
			}
		});
		return paths.isEmpty() ? Optional.empty() : Optional.of(paths);
	}

	/** The import infos parsed from a report and the connector that uploaded it. */
	public record ParsedReport(ExternalAnalysisImportInfos importInfos, String connectorId) {
	}

	/** The stored form of a {@link ParsedReport}. */
	private record StoredReport(ArrayList<ExternalAnalysisImportInfo<?>> infos, String connectorId)
			implements Serializable {

		/** Returns the parsed report this stands for. */
		private ParsedReport toParsedReport() {
			return new ParsedReport(new ExternalAnalysisImportInfos(infos), connectorId);
		}
	}
}
