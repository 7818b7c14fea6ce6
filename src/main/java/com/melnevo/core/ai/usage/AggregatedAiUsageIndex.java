package com.melnevo.core.ai.usage;

import java.time.LocalDate;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The AI usage of past days, summed up per criteria (computed from the {@link DetailedAiUsageIndex} once a day is
 * over). Days without entry are aggregated from the detailed records on demand.
 */
@Index(name = AggregatedAiUsageIndex.INDEX_NAME, valueClasses = { DailyAiUsage.class })
public class AggregatedAiUsageIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "ai-usage-aggregated";

	/** Constructor. */
	public AggregatedAiUsageIndex(IStore store) {
		super(store);
	}

	/** Returns the aggregated usage of the day, or null if it has not been aggregated. */
	public @Nullable DailyAiUsage get(LocalDate date) throws StorageException {
		byte[] value = store.getWithString(date.toString());
		if (value == null) {
			return null;
		}
		return StorageUtils.deserializeCompactObject(value);
	}

	/** Stores the aggregated usage of the day. */
	public void set(LocalDate date, DailyAiUsage usage) throws StorageException {
		store.putWithString(date.toString(), StorageUtils.serializeCompactObject(usage));
	}
}
