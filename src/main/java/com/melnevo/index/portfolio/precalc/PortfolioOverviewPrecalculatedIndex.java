package com.melnevo.index.portfolio.precalc;

import java.time.Instant;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Global index holding the precalculation state of portfolio overviews keyed by the overview's id.
 * <p>
 * The index is split into four partitions:
 * <ul>
 *     <li>{@link #cellsPartition}: per-overview {@link PortfolioOverviewPrecalculation} snapshot.</li>
 *     <li>{@link #statusPartition}: per-overview coarse lifecycle state (scheduled / calculating / idle / failed).</li>
 *     <li>{@link #lastCalculatedAtPartition}: per-overview timestamp of the last successful precalculation.</li>
 *     <li>{@link #lastFailureMessagePartition}: per-overview error message from the last failed calculation attempt; cleared when the
 *     overview is marked idle.</li>
 * </ul>
 */
@Index(name = "portfolio-overview-precalculations", options = EStorageOption.COMPRESSED)
public class PortfolioOverviewPrecalculatedIndex implements IGlobalIndex {

    private final SimpleCrudIndex<UUID, ECalculationStatus> statusPartition;
    private final SimpleCrudIndex<UUID, Instant> lastCalculatedAtPartition;
    private final SimpleCrudIndex<UUID, String> lastFailureMessagePartition;
    private final SimpleCrudIndex<UUID, PortfolioOverviewPrecalculation> cellsPartition;

    /**
     * @param store the backing store; the index splits this into four partitions for status, last calculated timestamps, last failure
     *              messages and precalculated cells
     */
    public PortfolioOverviewPrecalculatedIndex(IStore store) {
        // Status is stored by enum name, so renaming a constant makes existing entries fail
        // valueOf on read.
        statusPartition = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "status"), ISerializer.forUUID(),
                ISerializer.<ECalculationStatus, String>of(Enum::name, ECalculationStatus::valueOf).andThen(ISerializer.forString()));
        // Instants are stored as epoch milliseconds, so sub-millisecond precision is lost on a
        // round trip.
        lastCalculatedAtPartition = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "lastCalculatedAt"),
                ISerializer.forUUID(),
                ISerializer.of(Instant::toEpochMilli, Instant::ofEpochMilli).andThen(ISerializer.forLong()));
        lastFailureMessagePartition = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "lastFailureMessage"),
                ISerializer.forUUID(),
                ISerializer.forString());
        // Cells use Java serialization, so the value classes' serialVersionUIDs must match the
        // stored data.
        cellsPartition = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "cells"), ISerializer.forUUID(),
                ISerializer.forSerializable());
    }

    /** Gets the status snapshot for the given overview, treating a missing entry as {@link ECalculationStatus#IDLE}. */
    public PortfolioOverviewCalculationStatus getStatus(UUID overviewId) throws StorageException {
        // A missing status entry reads as IDLE, so an overview never marked still reports as
        // settled, with null timestamp and message.
        ECalculationStatus status = statusPartition.get(overviewId).orElse(ECalculationStatus.IDLE);
        Instant lastCalculatedAt = lastCalculatedAtPartition.get(overviewId).orElse(null);
        String lastFailureMessage = lastFailureMessagePartition.get(overviewId).orElse(null);
        return new PortfolioOverviewCalculationStatus(status, lastCalculatedAt, lastFailureMessage);
    }

    /**
     * Only the status changes; an earlier failure message and timestamp remain until markIdle.
     */
    public void markScheduled(UUID overviewId) throws StorageException {
        statusPartition.put(overviewId, ECalculationStatus.SCHEDULED);
    }

    public void markCalculating(UUID overviewId) throws StorageException {
        statusPartition.put(overviewId, ECalculationStatus.CALCULATING);
    }

    /**
     * Marks the overview as idle, records {@code lastCalculatedAt} and clears any stored failure message.
     *
     * @param lastCalculatedAt the new {@code lastCalculatedAt}
     */
    public void markIdle(UUID overviewId, Instant lastCalculatedAt) throws StorageException {
        // Timestamp and failure cleanup are written before the status, so a reader seeing IDLE
        // already sees the new timestamp and no stale failure message.
        lastCalculatedAtPartition.put(overviewId, lastCalculatedAt);
        lastFailureMessagePartition.remove(overviewId);
        statusPartition.put(overviewId, ECalculationStatus.IDLE);
    }

    /** Marks the overview as failed and records the failure message. Does <em>not</em> update lastCalculatedAt. */
    public void markFailed(UUID overviewId, String failureMessage) throws StorageException {
        // Message first, then status, so FAILED is never visible without its message; the previous
        // lastCalculatedAt stays in place.
        lastFailureMessagePartition.put(overviewId, failureMessage);
        statusPartition.put(overviewId, ECalculationStatus.FAILED);
    }

    /**
     * Gets the stored {@link PortfolioOverviewPrecalculation} for an overview, if present.
     *
     * @param overviewId the {@link UUID}
     */
    public Optional<PortfolioOverviewPrecalculation> getCells(UUID overviewId) throws StorageException {
        return cellsPartition.get(overviewId);
    }

    /** Stores the given overview's {@link PortfolioOverviewPrecalculation}, replacing any previous cells snapshot. */
    public void putCells(UUID overviewId, PortfolioOverviewPrecalculation cells) throws StorageException {
        cellsPartition.put(overviewId, cells);
    }

    /** Removes only the overview's cached cells snapshot.
     *
     * @param overviewId the {@link UUID}*/
    public void removeCells(UUID overviewId) throws StorageException {
        // Status, timestamp and message stay, so getStatus still reports the last state after the
        // cells are dropped.
        cellsPartition.remove(overviewId);
    }

    /**
     * Removes all data for an overview from all partitions.
     *
     * @param overviewId the {@link UUID}
     */
    public void remove(UUID overviewId) throws StorageException {
        // Each partition is removed separately; an exception midway leaves the remaining
        // partitions holding entries.
        statusPartition.remove(overviewId);
        lastCalculatedAtPartition.remove(overviewId);
        lastFailureMessagePartition.remove(overviewId);
        cellsPartition.remove(overviewId);
    }

    /** Returns the union of all overview ids across the four partitions. */
    public Set<UUID> getAllOverviewIds() throws StorageException {
        // An id present in any one partition is returned, including ids that only have cells or
        // only a failure message.
        return CollectionUtils
                .unionSet(statusPartition.getKeys(), new Collection[] { lastCalculatedAtPartition.getKeys(),
                        lastFailureMessagePartition.getKeys(), cellsPartition.getKeys() });
    }

}
