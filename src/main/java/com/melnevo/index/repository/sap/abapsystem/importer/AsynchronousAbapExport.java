package com.melnevo.index.repository.sap.abapsystem.importer;

import java.io.Serializable;
import java.time.Instant;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A full export that runs as background job in an SAP system and whose result Melnevo still has to fetch. */
@IndexValueClass(containedInBackup = true)
public class AsynchronousAbapExport implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the background job in the SAP system. */
	@JsonProperty("jobId")
	public final String jobId;

	/** When the job was scheduled. */
	@JsonProperty("scheduleTime")
	public final Instant scheduleTime;

	@JsonCreator
	public AsynchronousAbapExport(@JsonProperty("jobId") String jobId,
			@JsonProperty("scheduleTime") Instant scheduleTime) {
		this.jobId = jobId;
		this.scheduleTime = scheduleTime;
	}

	@Override
	public String toString() {
		return "Export job " + jobId + " scheduled at " + scheduleTime;
	}
}
