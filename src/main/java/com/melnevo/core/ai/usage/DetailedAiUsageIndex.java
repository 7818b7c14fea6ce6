package com.melnevo.core.ai.usage;

import com.melnevo.core.ai.pricing.TokenUsage;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Records every request to an AI model (criteria, token usage, cost, time). Entries are keyed by the day (in the
 * server's time zone) so that the usage of a day can be aggregated.
 */
@Index(name = DetailedAiUsageIndex.INDEX_NAME, valueClasses = { DetailedAiUsageIndex.UsageRecord.class })
public class DetailedAiUsageIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "ai-usage-detailed";

	/** Constructor. */
	public DetailedAiUsageIndex(IStore store) {
		super(store);
	}

	/** Records the usage of a request at the given time. */
	public void recordUsage(AiUsageCriteria criteria, TokenUsage tokenUsage, double cost, Instant time)
			throws StorageException {
		String key = dayPrefix(time.atZone(ZoneId.systemDefault()).toLocalDate())
				+ String.format("%019d", time.toEpochMilli()) + "/" + UUID.randomUUID();
		store.putWithString(key,
				StorageUtils.serializeCompactObject(new UsageRecord(criteria, tokenUsage, cost, time.toEpochMilli())));
	}

	/** Sums up the usage of the day per criteria. */
	public DailyAiUsage aggregateDay(LocalDate date) throws StorageException {
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(dayPrefix(date));
		Map<AiUsageCriteria, AiUsageAggregateEntry> aggregated = new LinkedHashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			UsageRecord usage = StorageUtils.deserializeCompactObject(entries.getSecond(i));
			aggregated.merge(usage.criteria(),
					new AiUsageAggregateEntry(usage.criteria(), usage.tokenUsage(), usage.cost()),
					(existing, added) -> existing.add(added.tokenUsage(), added.cost()));
		}
		return new DailyAiUsage(new ArrayList<>(aggregated.values()));
	}

	/** Removes the records of the day. */
	public void removeDay(LocalDate date) throws StorageException {
		store.removeByPrefix(dayPrefix(date));
	}

	private static String dayPrefix(LocalDate date) {
		return date + "/";
	}

	/** The usage of one request. */
	@IndexValueClass(containedInBackup = true)
	public record UsageRecord(AiUsageCriteria criteria, TokenUsage tokenUsage, double cost, long timestamp)
			implements Serializable {

		private static final long serialVersionUID = 1L;
	}
}
