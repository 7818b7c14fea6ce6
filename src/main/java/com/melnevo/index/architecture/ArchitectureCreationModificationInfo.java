/*
 * Records who created and who last modified an architecture, and when. Every field is optional and
 * fixed at construction. The created factory fills only the creation pair, and equals and hashCode
 * cover all four fields, treating two nulls in the same field as equal.
 */
package com.melnevo.index.architecture;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Wrapper class holding information on user and date of creation/modification of an architecture.
 */
@IndexValueClass
public class ArchitectureCreationModificationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final @Nullable String createdBy;

	private final @Nullable Long creationDate;

	private final @Nullable String lastModifiedBy;

	private final @Nullable Long modificationDate;

	/**
	 * Dates are kept as the Long values passed in, with no conversion or validation, and any
	 * argument may be null.
	 */
	public ArchitectureCreationModificationInfo(@Nullable String createdBy, @Nullable Long creationDate, @Nullable String lastModifiedBy, @Nullable Long modificationDate) {
		this.createdBy = createdBy;
		this.creationDate = creationDate;
		this.lastModifiedBy = lastModifiedBy;
		this.modificationDate = modificationDate;
	}

	/**
	 * Used for an architecture that has not been modified yet: lastModifiedBy and modificationDate
	 * stay null.
	 */
	public static ArchitectureCreationModificationInfo created(String creator, Long creationDate) {
		return new ArchitectureCreationModificationInfo(creator, creationDate, null, null);
	}

	public @Nullable String getCreatedBy() {
		return createdBy;
	}

	public @Nullable Long getCreationDate() {
		return creationDate;
	}

	public @Nullable String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public @Nullable Long getModificationDate() {
		return modificationDate;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ArchitectureCreationModificationInfo that = (ArchitectureCreationModificationInfo) o;
		return Objects.equals(createdBy, that.createdBy) && Objects.equals(creationDate,
				that.creationDate) && Objects.equals(lastModifiedBy, that.lastModifiedBy)
				&& Objects.equals(modificationDate, that.modificationDate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(createdBy, creationDate, lastModifiedBy, modificationDate);
	}
}
