package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** The installations of a GitHub App accessible by a user (one page of the API). */
public class UserAppInstallations {

	@JsonProperty("total_count")
	private int totalCount;

	@JsonProperty("installations")
	private List<Installation> installations = new ArrayList<>();

	/** Returns the installations. */
	public List<Installation> getInstallations() {
		return installations;
	}

	/** Returns the total number of installations as reported by the API. */
	public int getTotalCount() {
		return totalCount;
	}
}
