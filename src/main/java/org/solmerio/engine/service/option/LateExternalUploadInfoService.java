/*
 * Serves one read-only endpoint that gathers three late-upload values into a single response for
 * callers who have the external-uploads project permission. The next run time comes from the
 * server-wide cron schedule. The age threshold also comes from the server options. The maximum
 * upload age comes from the project's reject-old-uploads option. Each helper opens the index it
 * needs on its own, and a null field in the response means the setting is unset or, for the
 * schedule, that late processing is off.
 */
package org.solmerio.engine.service.option;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.service.external.input.RejectOldUploadsOption;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.index.option.CrontabUtils;
import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.LateExternalUploadProcessingInfo;
import org.eclipse.jgit.util.StringUtils;

/** Late external upload processing information API service. */
@Path("api/projects/{project}/late-external-upload")
public class LateExternalUploadInfoService extends OptionServiceBase {

	/**
	 * Retrieves the timestamp of the next late processing of external uploads, the age threshold for external uploads
	 * being considered late and the maximum age for external uploads.
	 */
	@GET
	@Operation(
			summary = "Get the late external upload information",
			description = "Retrieves the timestamp of the next late processing of external uploads, "
					+ "the age threshold for external uploads being considered late "
					+ "and the maximum upload age for external uploads.",
			tags = "Administration"
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public LateExternalUploadProcessingInfo getLateExternalUploadProcessingInfo() throws Exception {
		// The three lookups are independent, so their order does not matter; two of them open the
		// server option index separately.
		Long nextLateProcessingTimestamp = getNextLateProcessingTimestamp();
		Integer lateProcessingAgeThreshold = getLateProcessingAgeThreshold();
		Integer maxUploadAge = getMaxUploadAge();

		// Null values pass straight into the response, so clients must treat each field as
		// optional.
		return new LateExternalUploadProcessingInfo(nextLateProcessingTimestamp, lateProcessingAgeThreshold,
				maxUploadAge);
	}

	/**
	 * Returns null in two cases: when no schedule is configured, and when the cron helper yields
	 * no next execution date.
	 */
	private Long getNextLateProcessingTimestamp() throws Exception {
		// The schedule is a server-wide setting, so it is read from the global index, not the
		// project index.
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		String uploadSchedule = LateExternalUploadScheduleOption.getUploadSchedule(serverOptionIndex);
		if (StringUtils.isEmptyOrNull(uploadSchedule)) {
			// late processing is disabled
			return null;
		}

		// An empty Optional from the cron evaluation becomes null, the same result as a disabled
		// schedule.
		return CrontabUtils.getNextExecutionDate(uploadSchedule).orElse(null);
	}

	private Integer getLateProcessingAgeThreshold() throws Exception {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		return LateExternalUploadScheduleOption.getAgeThreshold(serverOptionIndex);
	}

	private Integer getMaxUploadAge() throws StorageException {
		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// The option is looked up under the given category literal and the key "upload.max-age",
		// with no selector.
		RejectOldUploadsOption rejectOldUploadsOption = ProjectOptionRegistry.getInstance().getOption("<p>", // NOSONAR constant
				"upload.max-age", null, RejectOldUploadsOption.class, projectOptionIndex);
		String maxUploadDays = rejectOldUploadsOption.maxUploadDays;

		if (StringUtils.isEmptyOrNull(maxUploadDays)) {
			// no max upload age
			return null;
		}

		// The value is stored as text and parsed here, so "30" becomes 30; text that is not a
		// number makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(maxUploadDays);
	}

}
