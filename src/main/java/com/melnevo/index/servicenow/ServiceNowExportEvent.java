/*
 * One entry in an export's event history: a timestamp plus whether the export was created or a
 * page was read. ServiceNowExportMetaInfo counts READ events to find the next page.
 */
package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public record ServiceNowExportEvent(@JsonProperty long timestamp, @JsonProperty EEventType eventType)
		implements Serializable {

	@JsonProperty
	@Override
	public long timestamp() {
		return timestamp;
	}

	@JsonProperty
	@Override
	public EEventType eventType() {
		return eventType;
	}

	@IndexValueClass
	public enum EEventType {
		EXPORT,
		READ
	}
}
