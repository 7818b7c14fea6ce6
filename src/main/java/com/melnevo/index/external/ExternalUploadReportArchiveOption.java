/*
 * Limits the total size of archived external upload reports, held as a readable size string that
 * defaults to "3 GB". validate parses the string and returns a message for an unparseable or
 * negative size, or null otherwise. The static getter looks the option up in the server option
 * registry and turns the stored string, or the default when none is stored, into bytes.
 */
package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Enables configuration of the maximum size of the external upload report archive. */
@ExportToTypeScript
@Option(id = ExternalUploadReportArchiveOption.OPTION_ID,
		name = ExternalUploadReportArchiveOption.OPTION_NAME,
		type = EOptionType.SERVER,
		category = EOptionCategory.LIMITS)
@IndexValueClass(containedInBackup = true)
public class ExternalUploadReportArchiveOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Option id for keeping external upload report archive size */
	public static final String OPTION_ID = "external.report.archive";

	public static final String OPTION_NAME = "External Upload Report Archival";

	/**
	 * This string is parsed both as the field default and as the fallback when no option is
	 * stored, so it must stay in a form parseDataSize accepts.
	 */
	private static final String DEFAULT_MAX_REPORT_ARCHIVE_INDEX_SIZE = "3 GB";

	@JsonProperty
	@OptionFieldDescription(name = "Maximum accumulated size of all archived reports",
			description = "The size can be given with a unit [B, KB, KiB, MB, MiB, GB, GiB]. A size without unit is interpreted as "
					+ "bytes. When the size of the stored reports becomes bigger than this, older reports are removed "
					+ "automatically. Set to 0 to disable report archival completely.")
	public String maxReportArchiveIndexSize = DEFAULT_MAX_REPORT_ARCHIVE_INDEX_SIZE;

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		try {
			// A string such as "0" passes and, per the field description, turns archival off; only
			// a negative result is rejected.
			long size = FileSystemUtils.parseDataSize(maxReportArchiveIndexSize);
			return size >= 0 ? null : "Maximum report archive size must not be negative.";
		} catch (NumberFormatException e) {
			// parseDataSize signals text it cannot read with NumberFormatException, which becomes
			// this message instead of propagating.
			return "Maximum report archive size is not a valid size.";
		}
	}

	/** Returns the maximum size in bytes of the {@link ExternalUploadReportIndex}. */
	public static long getMaxReportArchiveIndexSize(ServerOptionIndex serverOptionIndex) throws StorageException {
		ExternalUploadReportArchiveOption reportArchiveOption = ServerOptionRegistry.getInstance()
				.getServerOption(ExternalUploadReportArchiveOption.OPTION_ID, ExternalUploadReportArchiveOption.class,
						serverOptionIndex);
		// No stored option means the default applies, so callers always get a byte count.
		if (reportArchiveOption == null) {
			return FileSystemUtils.parseDataSize(DEFAULT_MAX_REPORT_ARCHIVE_INDEX_SIZE);
		} else {
			// The stored string is parsed again here without validate, so an unparseable value
			// surfaces as NumberFormatException to the caller.
			return FileSystemUtils.parseDataSize(reportArchiveOption.maxReportArchiveIndexSize);
		}
	}
}
