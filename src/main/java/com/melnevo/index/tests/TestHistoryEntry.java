package com.melnevo.index.tests;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Summary for one test, base table for the test history index.
 */
@IndexValueClass
public class TestHistoryEntry implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** The test ID (as uniform path). Must not be null. */
    @JsonProperty
    private final String uniformPath;

    /**
     * The parsed path is cached lazily. It is transient and not in JSON, so it is rebuilt after
     * deserialization.
     */
    @JsonIgnore
    private transient UniformPath cachedUniformPath;

    /**
     * The corresponding test execution unit, as uniform path. This can be null if no unit is assigned to this test
     * execution.
     */
    @JsonProperty
    @Nullable
    private String executionUnitUniformPath;

    /** The human-readable name of the test. Should not be null. */
    @JsonProperty
    private final String name;

    /** The source code location. This can be null if unknown. */
    @JsonProperty
    @Nullable
    private final String codeLocation;

    /** The list of test results with partition as key and the {@link ETestExecutionResult} as value. */
    @JsonProperty
    private final Map<String, ETestExecutionResult> results;

    /** The list of durations per partition. */
    @JsonProperty
    private final Map<String, Long> durations;

    /** Constructor. */
    public TestHistoryEntry(String uniformPath, String name, @Nullable String codeLocation,
                            @NonNull Collection<TestExecutionWithPartition> executions) {
        this(uniformPath, name, codeLocation);

        for (TestExecutionWithPartition execution : executions) {
            // If several executions share a partition, the last one wins for both duration and
            // result.
            durations.put(execution.getPartition(), (long) execution.getTestExecution().getDurationMillis());
            results.put(execution.getPartition(), execution.getTestExecution().getResult());
        }

        // The execution unit is taken from an arbitrary execution. This only gives a consistent
        // value when all executions share the same unit.
        if (!executions.isEmpty()) {
            TestExecution testExecution = Objects.requireNonNull(CollectionUtils.getAny(executions)).getTestExecution();
            executionUnitUniformPath = testExecution.getExecutionUnit();
        }
    }

    // used internally for things like copyWithDataForPartitionOnly
    private TestHistoryEntry(String uniformPath, String name, @Nullable String codeLocation, Map<String, Long> durations,
                             Map<String, ETestExecutionResult> results, @Nullable String executionUnitUniformPath) {
        this(uniformPath, name, codeLocation);
        this.executionUnitUniformPath = executionUnitUniformPath;
        // Copies are made into fresh HashMaps, so the filtered views passed in are not kept live.
        this.durations.putAll(durations);
        this.results.putAll(results);
    }

    /** Constructor with empty results and durations. */
    private TestHistoryEntry(String uniformPath, String name, @Nullable String codeLocation) {
        this.uniformPath = uniformPath;
        this.name = name;
        this.codeLocation = codeLocation;
        this.durations = new HashMap<>();
        this.results = new HashMap<>();

        // execution unit is not set yet
        executionUnitUniformPath = null;
    }

    /** Returns the test ID (as uniform path). */
    public String getUniformPath() {
        return uniformPath;
    }

    /** Returns the test ID (as uniform path). */
    public UniformPath toUniformPath() {
        if (cachedUniformPath == null) {
            cachedUniformPath = UniformPath.parse(uniformPath);
        }
        return cachedUniformPath;
    }

    /**
     * Returns the corresponding execution unit, as uniform path. This can be null if no unit is assigned to this test
     * execution.
     */
    @Nullable
    public String getExecutionUnitUniformPath() {
        return executionUnitUniformPath;
    }

    /** Returns the test name. */
    public String getName() {
        return name;
    }

    /** Returns the source code location. This can be null if unknown. */
    @Nullable
    public String getCodeLocation() {
        return codeLocation;
    }

    /** Returns the partitions. This will not be null. */
    public Set<String> getPartitions() {
        // Only partitions that have a result are listed. A partition that has just a duration is
        // left out, unlike getPartitionsToExpandTo.
        return results.keySet();
    }

    /** Returns the results per partition. This will not be null. */
    public Map<String, ETestExecutionResult> getResults() {
        return results;
    }

    /** Returns the durations per partition. This will not be null. */
    public Map<String, Long> getDurations() {
        return durations;
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this, false).toString();
    }

    /** Creates a modified copy of this with the duration and result data only for the given {@code partition}. */
    public TestHistoryEntry copyWithDataForPartitionOnly(@Nullable String partition) {
        // A null partition matches no key, which leaves the maps empty.
        Map<String, Long> partitionDurations = Maps.filterKeys(durations, key -> key.equals(partition));
        Map<String, ETestExecutionResult> partitionResults = Maps.filterKeys(results, key -> key.equals(partition));
        return new TestHistoryEntry(uniformPath, name, codeLocation, partitionDurations, partitionResults,
                executionUnitUniformPath);
    }

    /**
     * Returns the partitions for which to create an object. Note that there is at least one result.
     */
    public Set<String> getPartitionsToExpandTo() {
        Set<String> allPartitions = new HashSet<>();
        allPartitions.addAll(durations.keySet());
        allPartitions.addAll(results.keySet());
        // An entry with no data still expands to one object under partition "", so it is never
        // dropped.
        if (allPartitions.isEmpty()) {
            return Set.of("");
        }
        return allPartitions;
    }

    /**
     * Expands to one object per partition.
     */
    public PairList<String, TestHistoryEntry> expandToOnePerPartition() {
        PairList<String, TestHistoryEntry> result = new PairList<>();
        for (String partition : getPartitionsToExpandTo()) {
            result.add(partition, copyWithDataForPartitionOnly(partition));
        }
        return result;
    }
}
