/*
 * Holds one group's summed token counts and cost for a day; aggregate entries are fed one at a
 * time into a mutable aggregator, whose build call then produces the immutable bucket. Buckets
 * sort by their group label alone.
 */
package com.melnevo.service.ai.usage;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.ai.usage.AiUsageAggregateEntry;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record AiUsageBucket(@JsonProperty String group, @JsonProperty long inputTokens,
	@JsonProperty long outputTokens, @JsonProperty double cost) implements Comparable<AiUsageBucket> {

	@Override
	public int compareTo(AiUsageBucket other) {
		// Only the group string decides the order; token counts and cost play no part.
		return group.compareTo(other.group);
	}

	/** Sums up {@link AiUsageAggregateEntry}s into one {@link AiUsageBucket}. */
	public static final class AiUsageBucketAggregator {
		private final String name;
		private long inputTokens;
		private long outputTokens;
		private double cost;

		public AiUsageBucketAggregator(String name) {
			this.name = name;
		}

		public void add(AiUsageAggregateEntry entry) {
			// Input tokens include cache writes and cache reads, so plain input 100, 20 written
			// and 30 read add 150.
			inputTokens += entry.tokenUsage().inputTokens() + entry.tokenUsage().inputTokensWrittenToCache()
				+ entry.tokenUsage().inputTokensReadFromCache();
			outputTokens += entry.tokenUsage().outputTokens();
			cost += entry.cost();
		}

		public AiUsageBucket build() {
			return new AiUsageBucket(name, inputTokens, outputTokens, cost);
		}
	}
}
