package com.melnevo.service.usage_info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.index.usage_data.UsageDataReportingOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Endpoint (only callable with administrative permissions) to get a preview of what data Melnevo might report
 * regarding usage.
 */
@Path("api/usage-data/preview")
public class UsageDataPreviewService extends ApiBase {

	/**
	 * Requires administrative permission because the preview reveals instance-wide usage data.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Preview of usage data", tags = "System", description = "Returns a preview of the data we collect if you opt-in to provide that data.")
	public UsageDataPreview getUsageDataPreview(@RequestBody UsageDataReportingOption option)
			throws StorageException, JsonSerializationException {
		// The collected content is pretty-printed only for display. It is the same data the
		// collector produces for the chosen reporting option.
		String content = new UsageDataCollector(serviceInfo.getIndexLayer()).collect(option);
		return new UsageDataPreview(JsonUtils.prettyPrintJSON(content));
	}

	/**
	 * Represents a usage data preview
	 */
	public static class UsageDataPreview {

		/** The target URL for the data */
		@JsonProperty
		private final String targetUrl = "https://usage.metrics.example/";

		/** The data that would be sent */
		@JsonProperty
		private final String content;

		/**
		 * Private, so only getUsageDataPreview creates previews. The target URL is a fixed field
		 * and cannot be passed in.
		 */
		private UsageDataPreview(String content) {
			this.content = content;
		}
	}
}
