package com.melnevo.core.authenticate.melnevo.accesskeys;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The metadata of an access key sent to clients, without its hash. */
public class AccessKeyDTO {

	/** The id of the key. */
	@JsonProperty("id")
	public final String id;

	/** When the key was created (ms since 1970). */
	@JsonProperty("creationTimestamp")
	public final long creationTimestamp;

	/** Constructor. */
	public AccessKeyDTO(AccessKey accessKey) {
		id = accessKey.id();
		creationTimestamp = accessKey.creationTimestamp();
	}
}
