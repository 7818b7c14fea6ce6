package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.ZipFile;

/**
 * Utility to read and encapsulate basic facts from an export_meta_data.xml file
 */
public class ExportMetaData {

	/** The maximum file size allowed for the meta data file. */
	private static final long MAX_META_DATA_SIZE = ByteUnit.MEBIBYTES.toBytes(1);

	/**
	 * Set by the XML record or, without a meta data file, from the ZIP file name; stays null when
	 * a meta data file exists but holds no record.
	 */
	private Optional<String> sapSystemId;

	// Defaults to the zone offset of the system running the import.
	private ZoneOffset timeZone = ZonedDateTime.now().getOffset();
	/**
	 * False unless the XML says otherwise; a missing meta data file makes the export count as
	 * full.
	 */
	private boolean isFullExport = false;
	private Instant toTime = null;
	private Instant exportFinishedTime = null;
	private boolean containsObjectPaths = false;

	/**
	 * Reads the meta data from the according XML file in the given ZIP file.
	 * If the file does not exist, fallback values will be used.
	 */
	public ExportMetaData(ZipFile zip, File zipFile) throws GitBridgeException {
		// Runs the XML reading first, so the fallbacks below only fill fields when no meta data
		// file was present.
		this(zip);
		// Without a meta data file, fall back to values derived from the ZIP file.
		if (zip.getEntry("export_meta_data.xml") == null) {
			this.toTime = AbapGitImporterUtils.getZipFileDate(zipFile);
			this.exportFinishedTime = toTime;
			this.sapSystemId = AbapGitImporterUtils.getZipFileSystemId(zipFile);
		}
	}

	/**
	 * Reads the single meta data record into this instance's fields, or marks the export as full
	 * when the archive has no meta data file.
	 */
	private ExportMetaData(ZipFile zip) throws GitBridgeException {
		if (zip.getEntry("export_meta_data.xml") != null) {
			new ExportMetaDataReader().readRecords(zip, "export_meta_data.xml", MAX_META_DATA_SIZE);
		} else {
			this.isFullExport = true;
		}
	}

	/**
	 * Reads the meta data from the according XML file in the given ZIP file but only returns the information whether an
	 * export is full or delta.
	 */
	public static boolean readIsFullExport(ZipFile archive) throws GitBridgeException {
		// Uses the private constructor so no ZIP file name is needed and the time and system id
		// fallbacks are skipped.
		return new ExportMetaData(archive).isFullExport;
	}

	/**
	 * Returns the id of the SAP system that processed the export.
	 */
	public Optional<String> getSapSystemId() {
		return sapSystemId;
	}

	/**
	 * Returns the ABAP export's time zone's offset relative to UTC.
	 */
	public ZoneOffset getTimeZone() {
		return timeZone;
	}

	/** Returns true if the exporter run was configured as a full rather than a delta export. */
	public boolean isFullExport() {
		return isFullExport;
	}

	/** Returns the point in time, UpToTime, used to run the delta export. */
	public Instant getToTime() {
		return toTime;
	}

	/** Returns the time when the export finished. */
	public Instant getExportFinishedTime() {
		return exportFinishedTime;
	}

	/** Returns true if the export contained object paths. */
	public boolean containsObjectPaths() {
		return containsObjectPaths;
	}

	/** Utility class to read the entries from the meta data file. */
	private class ExportMetaDataReader extends AbapExportXmlTableReaderBase<EExportMetaData> {

		/** Constructor. */
		public ExportMetaDataReader() {
			super(EExportMetaData.class);
		}

		@Override
		protected EExportMetaData getRecordElement() {
			return EExportMetaData.item;
		}

		@Override
		protected void processRecord() throws GitBridgeException {
			// A non-null toTime means an earlier record was already processed, since every record
			// sets it.
			if (toTime != null) {
				// only a single entry is expected, so multiple entries are treated as an error
				throw new GitBridgeException("Multiple entries found in 'export_meta_data.xml' only first entry is used.");
			}

			sapSystemId = Optional.ofNullable(getChildText(EExportMetaData.SYSID));
			// Parsed before the date fields because they are read in this zone.
			timeZone = AbapGitImporterUtils.buildTimeZone(getChildText(EExportMetaData.TIMEZONE));
			// An absent flag counts as a full export, matching the fallback without a meta data
			// file.
			isFullExport = readBoolean(EExportMetaData.IS_FULL_EXPORT, true);
			toTime = readDateAndTime(EExportMetaData.TO_DATE, EExportMetaData.TO_TIME,
					timeZone);
			exportFinishedTime = readDateAndTime(EExportMetaData.FINISHED_DATE, EExportMetaData.FINISHED_TIME,
					timeZone);
			containsObjectPaths = readBoolean(EExportMetaData.INCLUDE_ALL_PATHS, false);
		}
	}
}
