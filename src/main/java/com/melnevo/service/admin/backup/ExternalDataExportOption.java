/*
 * Holds one JSON-bound option for exporting external data from a remote instance; the import
 * service sends each field as a separate, index-aligned form list.
 */
package com.melnevo.service.admin.backup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.write.EExternalDataExportGranularity;
import com.melnevo.index.backup.write.EExternalDataExportTarget;

record ExternalDataExportOption(
		@JsonProperty EExternalDataExportGranularity granularity,
		@JsonProperty EExternalDataExportTarget target,
		@JsonProperty String exportOptionDate,
		@JsonProperty String branchPattern,
		@JsonProperty String partitionPattern,
		@JsonProperty String projectPattern
) {
}
