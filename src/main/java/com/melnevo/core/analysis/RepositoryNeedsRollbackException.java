package com.melnevo.core.analysis;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Repository index is inconsistent and needs a rollback before new data is added normally.
 */
@NullMarked
public class RepositoryNeedsRollbackException extends RepositoryException {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * To which commits does the repository need to be rolled back.
	 */
	private final Map<String, Long> rollbackTo;

	/**
	 * Unique identifier for this rollback request to avoid repeated rollbacks from different configurations.
	 */
	private final UUID rollbackId;

	/** Constructor. */
	public RepositoryNeedsRollbackException(String message, Map<String, Long> rollbackTo) {
		// Passing null lets the main constructor generate a random rollback ID.
		this(message, rollbackTo, null);
	}

	/** Constructor. */
	public RepositoryNeedsRollbackException(String message, Throwable cause, Map<String, Long> rollbackTo) {
		// Unlike the other constructors, this path also rejects a null cause.
		this(message, cause, rollbackTo, null);
	}

	/** Constructor. */
	public RepositoryNeedsRollbackException(String message, Map<String, Long> rollbackTo,
			@Nullable UUID rollbackId) {
		super(Objects.requireNonNull(message, "message"));
		this.rollbackTo = Objects.requireNonNull(rollbackTo, "rollbackTo");
		// A missing ID gets a fresh random one, so two exceptions built without an explicit ID
		// never share an ID and are treated as separate rollback requests.
		this.rollbackId = Objects.requireNonNullElseGet(rollbackId, UUID::randomUUID);
	}

	/** Constructor. */
	public RepositoryNeedsRollbackException(String message, Throwable cause, Map<String, Long> rollbackTo,
			@Nullable UUID rollbackId) {
		super(Objects.requireNonNull(message, "message"), Objects.requireNonNull(cause, "cause"));
		this.rollbackTo = Objects.requireNonNull(rollbackTo, "rollbackTo");
		this.rollbackId = Objects.requireNonNullElseGet(rollbackId, UUID::randomUUID);
	}

	/** Returns the contained rollback points. */
	public List<CommitDescriptor> getRollbackToAsSchedulingHints() {
		// Each map entry becomes one descriptor of key and timestamp value; the map's iteration
		// order decides the list order, and an empty map yields an empty list.
		return CollectionUtils.map(rollbackTo.entrySet(),
				entry -> new CommitDescriptor(entry.getKey(), entry.getValue()));
	}

	/** Returns the contained rollback ID. */
	public UUID getRollbackId() {
		return rollbackId;
	}
}
