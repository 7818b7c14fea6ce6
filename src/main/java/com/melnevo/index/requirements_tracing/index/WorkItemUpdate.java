/*
 * Records one change of a work item: the item in its new state and an optional author. Equality
 * and hashing use that pair, and the work item ID is read from the held item.
 */
package com.melnevo.index.requirements_tracing.index;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.io.Serial;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The change of a work item to a new state (including its creation).
 */
public final class WorkItemUpdate<T extends MelnevoIssue> implements WorkItemChange<T> {

	@Serial
	private static final long serialVersionUID = 1L;

	private final T updatedItem;

	private final @Nullable String author;

	/** Constructor. */
	public WorkItemUpdate(T updatedItem, @Nullable String author) {
		this.updatedItem = updatedItem;
		this.author = author;
	}

	/** Returns the work item in its new state. */
	public T getUpdatedItem() {
		return updatedItem;
	}

	@Override
	public MelnevoIssueId getWorkItemId() {
		// The ID is not stored on its own, so it always matches the held item.
		return updatedItem.getId();
	}

	@Override
	public Optional<String> getAuthor() {
		return Optional.ofNullable(author);
	}

	@Override
	public boolean equals(Object other) {
		// Objects.equals lets a null author match only another null, so the same item state by
		// different authors gives unequal updates.
		return other instanceof WorkItemUpdate<?> update && updatedItem.equals(update.updatedItem)
				&& Objects.equals(author, update.author);
	}

	@Override
	public int hashCode() {
		return Objects.hash(updatedItem, author);
	}

	@Override
	public String toString() {
		return "Update of " + updatedItem.getId() + " by " + author;
	}
}
