package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * When external uploads of a project are processed late and which uploads are affected.
 *
 * @param nextLateProcessingTimestamp the time of the next late processing, {@code null} if late processing is off
 * @param lateProcessingAgeThreshold  the age (in days) from which on uploads are processed late, {@code null} if
 *                                    not configured
 * @param maxUploadAge                the maximum age (in days) of accepted uploads, {@code null} if unlimited
 */
@ExportToTypeScript
public record LateExternalUploadProcessingInfo(@JsonProperty("nextLateProcessingTimestamp") @Nullable Long nextLateProcessingTimestamp,
		@JsonProperty("lateProcessingAgeThreshold") @Nullable Integer lateProcessingAgeThreshold,
		@JsonProperty("maxUploadAge") @Nullable Integer maxUploadAge) {
}
