/*
 * Binds a Roslyn source location made of a uri, an optional base id and a text region; getFullUri
 * joins base and uri, and toString lists all three fields.
 */
package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/** Identifies a location in a source file*/
public class RoslynPhysicalLocation {
	@JsonProperty
	private String uri;

	@JsonProperty
	private String uriBaseId;

	@JsonProperty
	private RoslynTextRegion region;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@SuppressWarnings("unused") // only included for completeness
	public String getUriBaseId() {
		return uriBaseId;
	}

	@SuppressWarnings("unused") // only included for completeness
	public void setUriBaseId(String uriBaseId) {
		this.uriBaseId = uriBaseId;
	}

	public RoslynTextRegion getRegion() {
		return region;
	}

	public void setRegion(RoslynTextRegion region) {
		this.region = region;
	}

	public String getFullUri() {
		if (uriBaseId != null) {
			return uriBaseId + uri;
		} else {
			return uri;
		}
	}

	@Override
	public String toString() {
		return "RoslynPhysicalLocation [uri=" + uri + ", uriBaseId=" + uriBaseId + ", region=" + region + "]";
	}

}
