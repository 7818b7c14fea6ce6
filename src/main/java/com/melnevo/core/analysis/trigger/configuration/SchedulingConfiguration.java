package com.melnevo.core.analysis.trigger.configuration;

import java.io.Serial;
import java.io.Serializable;
import java.time.Duration;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.runtime.impl.analysis.RateLimitableResource;

/**
 * The scheduling settings of a trigger of a project configuration: its concurrency and cost, its priority, the
 * resources it needs, the size of its input deltas and, for periodic triggers, its period. Unset values
 * (<code>null</code>) mean the trigger's defaults. The setters return this object, so they can be chained.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class SchedulingConfiguration implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The priority of a trigger's jobs among the jobs of a project. */
	public enum ETriggerPriority {

		/** Runs after the other jobs. */
		LOW,

		/** The default. */
		NORMAL
	}

	/** The priority. */
	@JsonProperty("priority")
	private ETriggerPriority priority = ETriggerPriority.NORMAL;

	/** The resources needed, or null for the trigger's default. */
	@JsonProperty("resourceCost")
	private @Nullable ETriggerResourceCost resourceCost;

	/** The period of a periodic trigger, or null. */
	@JsonProperty("period")
	private @Nullable Duration period;

	/** The concurrency of the trigger, or null for the default. */
	@JsonProperty("concurrency")
	private @Nullable ETriggerConcurrency concurrency;

	/** The expected cost of the trigger, or null for the default. */
	@JsonProperty("cost")
	private @Nullable ETriggerCost cost;

	/** The maximal number of changed keys per input delta, or null for the default. */
	@JsonProperty("maxDeltaSize")
	private @Nullable Integer maxDeltaSize;

	/** The number of periods a periodic trigger waits before its first run, or null for none. */
	@JsonProperty("warmUpIterations")
	private @Nullable Integer warmUpIterations;

	/**
	 * Whether a periodic trigger is run again immediately as long as it finds work (instead of once per period), or
	 * null for the default.
	 */
	@JsonProperty("runToExhaustion")
	private @Nullable Boolean runToExhaustion;

	/** Whether the trigger runs only after the build of a commit is complete. */
	@JsonProperty("runPostBuildCompleteness")
	private boolean runPostBuildCompleteness;

	/** The rate-limited remote resource the trigger accesses, or null. */
	@JsonProperty("remoteResource")
	private @Nullable RateLimitableResource remoteResource;

	/** Sets the priority. */
	public SchedulingConfiguration setPriority(ETriggerPriority priority) {
		this.priority = Objects.requireNonNull(priority);
		return this;
	}

	/** Sets the resources the trigger's jobs need. */
	public SchedulingConfiguration setResourceCost(ETriggerResourceCost resourceCost) {
		this.resourceCost = resourceCost;
		return this;
	}

	/** Sets the period of a periodic trigger. */
	public SchedulingConfiguration setPeriod(Duration period) {
		this.period = period;
		return this;
	}

	/** Sets the concurrency. */
	public SchedulingConfiguration setConcurrency(ETriggerConcurrency concurrency) {
		this.concurrency = Objects.requireNonNull(concurrency);
		return this;
	}

	/** Sets the expected cost. */
	public SchedulingConfiguration setCost(ETriggerCost cost) {
		this.cost = Objects.requireNonNull(cost);
		return this;
	}

	/**
	 * Sets the maximal number of changed keys per input delta.
	 *
	 * @throws IllegalArgumentException if the size is negative
	 */
	public SchedulingConfiguration setMaxDeltaSize(int maxDeltaSize) {
		if (maxDeltaSize < 0) {
			throw new IllegalArgumentException("The maximal delta size must not be negative: " + maxDeltaSize);
		}
		this.maxDeltaSize = maxDeltaSize;
		return this;
	}

	/**
	 * Sets the number of periods a periodic trigger waits before its first run.
	 *
	 * @throws IllegalArgumentException if the number is negative
	 */
	public SchedulingConfiguration setWarmUpIterations(int warmUpIterations) {
		if (warmUpIterations < 0) {
			throw new IllegalArgumentException("The warm-up iterations must not be negative: " + warmUpIterations);
		}
		this.warmUpIterations = warmUpIterations;
		return this;
	}

	/** Sets whether a periodic trigger runs again immediately as long as it finds work. */
	public SchedulingConfiguration setRunToExhaustion(boolean runToExhaustion) {
		this.runToExhaustion = runToExhaustion;
		return this;
	}

	/** Sets whether the trigger runs only after the build of a commit is complete. */
	public SchedulingConfiguration setRunPostBuildCompleteness(boolean runPostBuildCompleteness) {
		this.runPostBuildCompleteness = runPostBuildCompleteness;
		return this;
	}

	/** Sets the rate-limited remote resource the trigger accesses. */
	public SchedulingConfiguration setRemoteResource(RateLimitableResource remoteResource) {
		this.remoteResource = remoteResource;
		return this;
	}

	/** Returns the priority. */
	public ETriggerPriority getPriority() {
		return priority;
	}

	/** Returns the resources needed, or null for the trigger's default. */
	public @Nullable ETriggerResourceCost getResourceCost() {
		return resourceCost;
	}

	/** Returns the period of a periodic trigger, or null. */
	public @Nullable Duration getPeriod() {
		return period;
	}

	/** Returns the concurrency, or null for the default. */
	public @Nullable ETriggerConcurrency getConcurrency() {
		return concurrency;
	}

	/** Returns the expected cost, or null for the default. */
	public @Nullable ETriggerCost getCost() {
		return cost;
	}

	/** Returns the maximal number of changed keys per input delta, or null for the default. */
	public @Nullable Integer getMaxDeltaSize() {
		return maxDeltaSize;
	}

	/** Returns the number of periods a periodic trigger waits before its first run, or null. */
	public @Nullable Integer getWarmUpIterations() {
		return warmUpIterations;
	}

	/** Returns whether a periodic trigger runs again immediately as long as it finds work, or null. */
	public @Nullable Boolean getRunToExhaustion() {
		return runToExhaustion;
	}

	/** Returns whether the trigger runs only after the build of a commit is complete. */
	public boolean isRunPostBuildCompleteness() {
		return runPostBuildCompleteness;
	}

	/** Returns the rate-limited remote resource the trigger accesses, or null. */
	public @Nullable RateLimitableResource getRemoteResource() {
		return remoteResource;
	}

	/** Returns a copy of this configuration. */
	public SchedulingConfiguration copy() {
		SchedulingConfiguration copy = new SchedulingConfiguration();
		copy.priority = priority;
		copy.resourceCost = resourceCost;
		copy.period = period;
		copy.concurrency = concurrency;
		copy.cost = cost;
		copy.maxDeltaSize = maxDeltaSize;
		copy.warmUpIterations = warmUpIterations;
		copy.runToExhaustion = runToExhaustion;
		copy.runPostBuildCompleteness = runPostBuildCompleteness;
		copy.remoteResource = remoteResource;
		return copy;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SchedulingConfiguration that && priority == that.priority
				&& resourceCost == that.resourceCost && Objects.equals(period, that.period)
				&& concurrency == that.concurrency && cost == that.cost
				&& Objects.equals(maxDeltaSize, that.maxDeltaSize)
				&& Objects.equals(warmUpIterations, that.warmUpIterations)
				&& Objects.equals(runToExhaustion, that.runToExhaustion)
				&& runPostBuildCompleteness == that.runPostBuildCompleteness
				&& Objects.equals(remoteResource, that.remoteResource);
	}

	@Override
	public int hashCode() {
		return Objects.hash(priority, resourceCost, period, concurrency, cost, maxDeltaSize, warmUpIterations,
				runToExhaustion, runPostBuildCompleteness, remoteResource);
	}

	@Override
	public String toString() {
		return "SchedulingConfiguration[priority=" + priority + ", resourceCost=" + resourceCost + ", period=" + period
				+ ", concurrency=" + concurrency + ", cost=" + cost + ", maxDeltaSize=" + maxDeltaSize
				+ ", warmUpIterations=" + warmUpIterations + ", runToExhaustion=" + runToExhaustion
				+ ", runPostBuildCompleteness=" + runPostBuildCompleteness + ", remoteResource=" + remoteResource
				+ "]";
	}
}
