package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/** A GitHub App as returned by the app API. */
public class App {

	@JsonProperty("id")
	private long id;

	@JsonProperty("slug")
	private String slug = "";

	@JsonProperty("name")
	private String name = "";

	@JsonProperty("owner")
	private @Nullable Account owner;

	@JsonProperty("html_url")
	private String htmlUrl = "";

	/** Returns the id. */
	public long getId() {
		return id;
	}

	/** Returns the URL name of the app. */
	public String getSlug() {
		return slug;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the owner, if known. */
	public @Nullable Account getOwner() {
		return owner;
	}

	/** Returns the URL of the app's page. */
	public String getHtmlUrl() {
		return htmlUrl;
	}
}
