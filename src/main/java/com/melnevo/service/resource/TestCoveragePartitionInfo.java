package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A partition of uploaded test coverage with the time of its last upload.
 *
 * @param partitionName       the name of the partition
 * @param lastUploadTimestamp the time of the last upload to the partition
 */
public record TestCoveragePartitionInfo(@JsonProperty("partitionName") String partitionName,
		@JsonProperty("lastUploadTimestamp") long lastUploadTimestamp) {
}
