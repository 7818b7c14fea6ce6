package com.melnevo.core.metrics.schema;

import com.melnevo.core.metrics.source.IMetricSource;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * A {@link MetricSchemaIndex} fixed to a point in time: reads return the schema valid at that time, writes record a
 * schema valid from that time on.
 */
public interface ITimestampedMetricSchemaIndex {

	/** The point in time. */
	long getTimestamp();

	/**
	 * Returns the full schema (public and hidden metrics) valid at the timestamp, or the public part only.
	 *
	 * @return null if no schema was stored yet.
	 */
	@Nullable
	MetricDirectorySchema getSchema(boolean onlyPublic) throws StorageException;

	/** Returns the schema of the public (not hidden) metrics valid at the timestamp (empty if none was stored). */
	MetricDirectorySchema getPublicSchema() throws StorageException;

	/** Returns the schema of the hidden metrics valid at the timestamp (empty if none was stored). */
	MetricDirectorySchema getHiddenSchema() throws StorageException;

	/**
	 * Returns the metric sources (in the order of the full schema) valid at the timestamp, or null if none were stored
	 * yet.
	 */
	@Nullable
	List<IMetricSource> getMetricSources() throws StorageException;

	/** Records the full schema as valid from the timestamp on. */
	void setSchema(MetricDirectorySchema schema) throws StorageException;

	/** Records the metric sources (in the order of the full schema) as valid from the timestamp on. */
	void setMetricSources(List<IMetricSource> metricSources) throws StorageException;

	/** Runs the action while holding the lock of the schema index (for read-modify-write of the schema). */
	<E extends Exception> void runLocked(RunnableWithException<E> action) throws E;
}
