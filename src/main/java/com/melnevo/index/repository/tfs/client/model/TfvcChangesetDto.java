package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/** DTO mapping for changeset values returned from TFS */
public class TfvcChangesetDto {

	@JsonProperty
	int changesetId;

	@JsonProperty
	String createdDate;

	@JsonProperty
	@Nullable String comment;

	@JsonProperty
	TfvcIdentityRefDto author;

	/**
	 * @return the author's identity.
	 */
	public TfvcIdentityRefDto getAuthor() {
		return author;
	}

	public int getChangesetId() {
		return changesetId;
	}

	/**
	 * Returns the comment of the changeset.
	 *
	 * @return the comment, may be {@code null}.
	 */
	public @Nullable String getComment() {
		return this.comment;
	}

	/**
	 * Expects an ISO-8601 instant with a zone such as "2020-01-01T10:00:00Z"; any other format
	 * throws a DateTimeParseException, and a null createdDate fails.
	 */
	public Date getDate() {
		TemporalAccessor ta = DateTimeFormatter.ISO_INSTANT.parse(createdDate);
		return Date.from(Instant.from(ta));
	}

	/**
	 * Only for tests; Jackson sets the field directly in normal use.
	 */
	@VisibleForTesting
	public void setChangesetId(int changesetId) {
		this.changesetId = changesetId;
	}
}
