package com.melnevo.index.resource;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.index.report.EReportFormat;

/** Base class of the indexes storing the content of uploaded or checked in analysis reports by their paths. */
public abstract class ReportContentIndexBase extends SerializationBasedValueIndexBase<ReportContentIndexBase.ReportContent>
		implements IProjectIndex {

	/** Constructor. */
	protected ReportContentIndexBase(IStore store) {
		super(store);
	}

	/** Returns the contents of the reports (an element is {@code null} for an unknown path). */
	public List<@Nullable ReportContent> getReportContents(List<String> uniformPaths) throws StorageException {
		return getValues(uniformPaths);
	}

	/** The content of a report with its format and origin. */
	public static class ReportContent implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/** The format of the report. */
		public final EReportFormat format;

		/** The time the report was stored. */
		public final long timestamp;

		/** The content of the report. */
		public final String content;

		/** The partition the report belongs to, if any. */
		public final @Nullable String partition;

		/** The connector the report came from, if any. */
		public final @Nullable String connectorId;

		/** Constructor. */
		public ReportContent(EReportFormat format, long timestamp, String content, @Nullable String partition,
				@Nullable String connectorId) {
			this.format = format;
			this.timestamp = timestamp;
			this.content = content;
			this.partition = partition;
			this.connectorId = connectorId;
		}

		/** Returns the partition of the report, or the given one if it has none. */
		public String getPartitionOrElse(String defaultPartition) {
			if (partition == null) {
				return defaultPartition;
			}
			return partition;
		}
	}
}
