/*
 * Configures the delayed processing of late external uploads with a schedule string, bound to
 * DelayedExternalUploadIntegrationTrigger, and an age threshold in minutes. Two static getters
 * read the stored option from the server option registry. When none is stored they fall back: the
 * schedule to null and the threshold to 60 minutes. Per the field description, an empty schedule
 * string means normal upload processing.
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
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Allows to configure when and how late external uploads should be processed. */
@ExportToTypeScript
@Option(id = LateExternalUploadScheduleOption.OPTION_ID,
		name = LateExternalUploadScheduleOption.OPTION_NAME,
		type = EOptionType.SERVER,
		category = EOptionCategory.LIMITS)
@IndexValueClass(containedInBackup = true)
public class LateExternalUploadScheduleOption implements IOption {

	/**
	 * The same 60 minutes serves as the field default and as the fallback in getAgeThreshold, so a
	 * stored default option and a missing option give the same threshold.
	 */
	private static final int DEFAULT_AGE_THRESHOLD = 60;

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "late.upload.schedule";

	public static final String OPTION_NAME = "Late External Upload Processing";

	@JsonProperty
	@OptionFieldDescription(
			name = "Upload schedule defining when to process uploads for old timestamps causing potentially " +
					"expensive rollback operations. Leave empty for 'normal' upload processing."
	)
	@ScheduleOption(triggerClass = DelayedExternalUploadIntegrationTrigger.class)
	public String uploadSchedule = "";

	@JsonProperty
	@OptionFieldDescription(
			name = "Age threshold in minutes defining when an upload is considered 'late'"
	)
	public int uploadAgeThreshold = DEFAULT_AGE_THRESHOLD;

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// there are no meaningful checks for validation here
		return null;
	}

	/** Returns the scheduling frequency in which the delayed uploads are processed. */
	public static String getUploadSchedule(ServerOptionIndex serverOptionIndex) throws StorageException {
		LateExternalUploadScheduleOption lateUploadOption = ServerOptionRegistry.getInstance()
				.getServerOption(LateExternalUploadScheduleOption.OPTION_ID, LateExternalUploadScheduleOption.class,
						serverOptionIndex);
		// Null here tells a missing option apart from a stored empty schedule.
		if (lateUploadOption == null) {
			// No schedule is configured
			return null;
		} else {
			return lateUploadOption.uploadSchedule;
		}
	}

	/** Returns the age threshold in minutes after which an upload is considered "late". */
	public static int getAgeThreshold(ServerOptionIndex serverOptionIndex) throws StorageException {
		LateExternalUploadScheduleOption lateUploadOption = ServerOptionRegistry.getInstance()
				.getServerOption(LateExternalUploadScheduleOption.OPTION_ID, LateExternalUploadScheduleOption.class,
						serverOptionIndex);
		if (lateUploadOption == null) {
			return DEFAULT_AGE_THRESHOLD;
		} else {
			// The stored threshold is returned without any range check.
			return lateUploadOption.uploadAgeThreshold;
		}
	}
}
