package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a build job with its status.
 */
@IndexValueClass(containedInBackup = true)
public record MergeRequestBuildJob(
		@JsonProperty String name,
		@JsonProperty EMergeRequestBuildStatus status
) implements Serializable {

}
