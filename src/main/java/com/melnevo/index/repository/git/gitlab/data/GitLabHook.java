/*
 * Holds a project hook's target URL, its SSL verification setting and the flags for which event
 * kinds it fires on, bound to JSON keys by Jackson annotations. Jackson builds instances through
 * the annotated constructor, and fills id, which that constructor does not take, from its field
 * annotation. The signals methods return the stored flags unchanged.
 */
package com.melnevo.index.repository.git.gitlab.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data class for a GitLab project hook.
 */
public class GitLabHook {

	@JsonProperty
	private int id;

	@JsonProperty
	private String url;

	@JsonProperty("push_events")
	private boolean pushEvents;

	/**
	 * The JSON key is plural, merge_requests_events, while the Java name is singular. The
	 * constructor parameter must carry the identical key so both bindings point at the same JSON
	 * property.
	 */
	@JsonProperty("merge_requests_events")
	private boolean mergeRequestEvents;

	@JsonProperty("job_events")
	private boolean jobEvents;

	@JsonProperty("enable_ssl_verification")
	private boolean enableSslVerification;

	@JsonProperty("note_events")
	private boolean noteEvents;

	public GitLabHook() {
	}

	/**
	 * Each parameter annotation repeats the field's JSON key, so Jackson matches arguments by
	 * name, not by position. A boolean flag missing from the JSON arrives as false.
	 */
	@JsonCreator
	public GitLabHook(@JsonProperty String url, @JsonProperty("push_events") boolean pushEvents,
					  @JsonProperty("merge_requests_events") boolean mergeRequestEvents,
					  @JsonProperty("job_events") boolean jobEvents,
					  @JsonProperty("enable_ssl_verification") boolean enableSslVerification,
					  @JsonProperty("note_events") boolean noteEvents) {
		this.url = url;
		this.pushEvents = pushEvents;
		this.mergeRequestEvents = mergeRequestEvents;
		this.jobEvents = jobEvents;
		this.enableSslVerification = enableSslVerification;
		this.noteEvents = noteEvents;
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Method names differ from the JSON keys: this reports merge_requests_events, and
	 * signalsBuildJobEvents below reports job_events.
	 */
	public boolean signalsMergeRequestEvents() {
		return mergeRequestEvents;
	}

	public boolean signalsPushEvents() {
		return pushEvents;
	}

	public boolean signalsBuildJobEvents() {
		return jobEvents;
	}

	public boolean signalsNoteEvents() {
		return noteEvents;
	}

	@Override
	public String toString() {
		return "GitLabHook{" + "url='" + url + '\'' + ", pushEvents=" + pushEvents + ", mergeRequestEvents="
				+ mergeRequestEvents + ", jobEvents=" + jobEvents + ", noteEvents=" + noteEvents
				+ ", enableSslVerification=" + enableSslVerification + '}';
	}
}
