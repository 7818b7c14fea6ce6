package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Contains the current meta-infos of a report. */
@IndexValueClass(containedInBackup = true)
public class QualityArtifactMetaInfo implements Serializable {

	/**
	 * Part of the backup; changing this value makes stored instances unreadable through Java
	 * serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The unique identifier of the artifact. May be <code>null</code> until it is
	 * set via {@link #setId(String)}.
	 */
	@JsonProperty
	private @Nullable String id;

	/** The name of the report. */
	@JsonProperty
	private final String name;

	/** Timestamp of the creation time. */
	@JsonProperty
	private final long creationTimestamp;

	/** Timestamp of the update of the artifact. */
	@JsonProperty
	private long updatedTimestamp;

	/** The user which created this artifact. */
	@JsonProperty
	private final String author;

	/** Comment for the quality artifact. */
	@JsonProperty
	private final @Nullable String comment;

	/** The type of the quality artifact. */
	@JsonProperty
	private final String type;

	/** Creates a new instance. */
	@JsonCreator
	public QualityArtifactMetaInfo(
			@JsonProperty @Nullable String id,
			@JsonProperty String name,
			@JsonProperty long creationTimestamp,
			@JsonProperty String author,
			@JsonProperty @Nullable String comment,
			@JsonProperty String type
	) {
		this.id = id;
		this.name = name;
		this.creationTimestamp = creationTimestamp;
		// The update time is not a constructor parameter, so the constructor always stamps the
		// current time. Only the field itself or setUpdatedTimestamp can set another value.
		this.updatedTimestamp = DateTimeUtils.millisNow();
		this.author = author;
		this.comment = comment;
		this.type = type;
	}

	/** @return the name */
	public String getName() {
		return name;
	}

	/** Sets the id. */
	public void setId(@NonNull String id) {
		// The id is part of hashCode and equals, so changing it while the instance is held in a
		// hash-based collection breaks lookups there.
		this.id = id;
	}

	/** @return the id */
	public @Nullable String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		// The type is excluded here and in equals, so both use the same fields.
		return Objects.hash(id, name, creationTimestamp, updatedTimestamp, author, comment);
	}

	/** @return the author */
	public String getAuthor() {
		return author;
	}

	/**
	 * @return the {@link #type}
	 */
	public String getType() {
		return type;
	}

	/** @return the timestamp */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/**
	 * @return the {@link #comment}
	 */
	public @Nullable String getComment() {
		return comment;
	}

	/**
	 * Sets the timestamp of the last update of the artifact.
	 */
	public void setUpdatedTimestamp(long updatedTimestamp) {
		// This also changes equality and the hash code, so an instance compared before and after
		// an update is no longer equal to its earlier copy.
		this.updatedTimestamp = updatedTimestamp;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof QualityArtifactMetaInfo other)) {
			return false;
		}
		return Objects.equals(id, other.id) && Objects.equals(name, other.name)
				&& Objects.equals(creationTimestamp, other.creationTimestamp)
				&& Objects.equals(author, other.author) && Objects.equals(comment, other.comment)
				&& Objects.equals(updatedTimestamp, other.updatedTimestamp);
	}
}
