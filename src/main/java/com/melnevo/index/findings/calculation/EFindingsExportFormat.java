/*
 * Turns tracked findings into a download in one of two formats, each constant supplying its own
 * createPayload plus the file extension and media type of the download. Both formats build one
 * ordered map per finding through toRow, whose keys are HEADERS in order. CSV writes a header line
 * and then those values line by line, while JSON returns the list of maps itself for the response
 * to serialize.
 */
package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import jakarta.ws.rs.core.MediaType;

/** The formats findings can be exported (downloaded) in. */
public enum EFindingsExportFormat {

	/** Comma separated values, one finding per line. */
	CSV("csv", new MediaType("text", "csv")) {
		@Override
		public Object createPayload(List<ExtendedTrackedFinding> findings, MelnevoCommitLinkProvider linkProvider,
				CommitDescriptor commit) {
			StringBuilder csv = new StringBuilder();
			appendCsvLine(csv, List.of(HEADERS));
			for (ExtendedTrackedFinding finding : findings) {
				// The values come out in HEADERS order because toRow fills a LinkedHashMap in that
				// order, so each line lines up with the header line written first.
				appendCsvLine(csv, new ArrayList<>(toRow(finding, linkProvider).values()));
			}
			return csv.toString();
		}
	},

	/** A JSON array with one object per finding. */
	JSON("json", MediaType.APPLICATION_JSON_TYPE) {
		@Override
		public Object createPayload(List<ExtendedTrackedFinding> findings, MelnevoCommitLinkProvider linkProvider,
				CommitDescriptor commit) {
			List<Map<String, String>> rows = new ArrayList<>();
			for (ExtendedTrackedFinding finding : findings) {
				rows.add(toRow(finding, linkProvider));
			}
			return rows;
		}
	};

	/** The exported columns. */
	private static final String[] HEADERS = { "id", "group", "category", "message", "uniformPath", "startLine",
			"endLine", "assessment", "link" };

	private final String downloadExtension;

	private final MediaType mediaType;

	EFindingsExportFormat(String downloadExtension, MediaType mediaType) {
		this.downloadExtension = downloadExtension;
		this.mediaType = mediaType;
	}

	/** Creates the entity of the download for the given findings, exported at the given commit. */
	public abstract Object createPayload(List<ExtendedTrackedFinding> findings,
			MelnevoCommitLinkProvider linkProvider, CommitDescriptor commit);

	/** Returns the file name extension of downloads. */
	public String getDownloadExtension() {
		return downloadExtension;
	}

	/** Returns the content type of downloads. */
	public MediaType getMediaType() {
		return mediaType;
	}

	/** Parses the format from its name, case-insensitively (e.g. the path parameter "csv"). */
	public static EFindingsExportFormat fromString(String value) {
		// valueOf throws an IllegalArgumentException for any other name, e.g. " json " becomes
		// JSON but "xml" fails.
		return valueOf(value.trim().toUpperCase(Locale.ROOT));
	}

	private static Map<String, String> toRow(ExtendedTrackedFinding finding, MelnevoCommitLinkProvider linkProvider) {
		Map<String, String> row = new LinkedHashMap<>();
		row.put(HEADERS[0], finding.getId());
		row.put(HEADERS[1], finding.getGroupName());
		row.put(HEADERS[2], finding.getCategoryName());
		row.put(HEADERS[3], finding.getMessage());
		row.put(HEADERS[4], finding.getLocation().getUniformPath());
		// Start and end line stay empty strings unless the location is a text region, so findings
		// without lines still fill every column.
		String startLine = "";
		String endLine = "";
		if (finding.getLocation() instanceof TextRegionLocation region) {
			startLine = String.valueOf(region.getRawStartLine());
			endLine = String.valueOf(region.getRawEndLine());
		}
		row.put(HEADERS[5], startLine);
		row.put(HEADERS[6], endLine);
		row.put(HEADERS[7], String.valueOf(finding.getAssessment()));
		row.put(HEADERS[8], linkProvider.createFindingsDetailLink(finding.getId()));
		return row;
	}

	private static void appendCsvLine(StringBuilder csv, List<String> values) {
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				csv.append(',');
			}
			String value = values.get(i);
			// A value with a comma, quote or line break is wrapped in quotes with inner quotes
			// doubled, e.g. say "hi", x becomes "say ""hi"", x"; all other values are written
			// bare.
			if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
				value = '"' + value.replace("\"", "\"\"") + '"';
			}
			csv.append(value);
		}
		// Every line, the last included, ends with CRLF, the line break RFC 4180 uses.
		csv.append("\r\n");
	}
}
