package com.melnevo.service.admin.profiler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Instances of this class hold information about a specific instance on which a
 * profiler runs on.
 * 
 * @param hostname             hostname of the VM
 * @param pid                  PID the VM is running in
 * @param startedAtTimestamp   timestamp of when the process started
 */
@IndexValueClass
public record ProcessInformation(
		@JsonProperty("hostname") String hostname,
		@JsonProperty("pid") String pid,
		@JsonProperty("startedAtTimestamp") long startedAtTimestamp
) implements Serializable {

	@JsonCreator
	public ProcessInformation { }
}
