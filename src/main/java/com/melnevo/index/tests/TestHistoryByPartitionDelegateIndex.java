/*
 * Presents the test history index as one object per test and partition by wrapping a
 * TestHistoryIndex and rewriting ids and query results. Ids join a test path and a partition name
 * with a control-character separator. Lookups split an id back apart, fetch the test-level entry
 * from the wrapped index and cut it down to that partition's data. Queries run on the wrapped
 * index first. Each returned state is then split column by column: partitioned columns are divided
 * per partition, and every other column is copied into each partition's state.
 */
package com.melnevo.index.tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IUtilityIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Wrapper around {@link TestHistoryIndex} that expands the objects processed by that index to one object per
 * partition. For example, if the underlying index consists of:
 * <ul>
 * <li>$sys/session/My Test Suite.someTest ['My Partition -1', 'My Partition2']
 * <ul>
 * <li>result=['My Partition 1']->PASSED ['My Partition2'] -> FAILED</li>
 * <li>duration=['My Partition2']->100,
 * </ul>
 * </li>
 * </ul>
 * This index would produce entries such as:
 * <ul>
 * <li>$sys/session/My Test Suite.someTestPARTITION_SEPARATORMy Partition 1</li>
 * <ul>
 * <li>result=['My Partition 1']->PASSED</li>
 * <li>partitions=['My Partition 1']</li>
 * </ul>
 * </li>
 * <li>$sys/session/My Test Suite.someTestPARTITION_SEPARATORMy Partition 2</li>
 * <ul>
 * <li>result=['My Partition 2']->FAILED</li>
 * <li>duration=['My Partition 2']->100,</li>
 * <li>partitions=['My Partition 2']</li>
 * </ul>
 * </li>
 * </ul>
 */
public class TestHistoryByPartitionDelegateIndex implements IQueryableTestHistoryIndex, IUtilityIndex {

    /**
     * Unlike the other partitioned columns, this one holds a collection of partition names rather
     * than a map keyed by partition, so splitByPartition handles it separately.
     */
    private static final String PARTITIONS_COLUMN = "partitions";
    /**
     * Only these columns are divided per partition; values of any other column are treated as
     * shared by all partitions of a test.
     */
    private static final Set<String> PARTITIONED_COLUMNS = Set.of("duration", "result", PARTITIONS_COLUMN);
    /**
     * Sits between path and partition in composed ids; decomposeId splits on this character to
     * recover both parts.
     */
    private static final String PATH_PARTITION_SEPARATOR = "\u001D";

    private final TestHistoryIndex testHistoryIndex;

    public TestHistoryByPartitionDelegateIndex(TestHistoryIndex testHistoryIndex) {
        this.testHistoryIndex = testHistoryIndex;
    }

    /**
     * All data comes through the wrapped index, so there is no store to hand out.
     */
    public IStore getWrappedStore() {
        throw new UnsupportedOperationException("This index does not operate on a raw store");
    }

    @Override
    public List<TestHistoryEntry> getAllObjects() throws StorageException {
        // Each test entry becomes one copy per partition. A test without any duration or result
        // data still yields one copy, under the empty partition from getPartitionsToExpandTo.
        return testHistoryIndex.getAllObjects().stream()
                .map(entry -> entry.expandToOnePerPartition().getSecondList())
                .flatMap(Collection::stream)
                .toList();
    }

    @Override
    public Set<String> getAllIds() throws StorageException {
        // Builds ids without copying entries, using the same partition set as
        // expandToOnePerPartition, so every id returned here resolves through getById.
        return testHistoryIndex.mapAllObjects(pair -> {
            List<String> result = new ArrayList<>();
            for (String partition : pair.getSecond().getPartitionsToExpandTo()) {
                result.add(composeId(pair.getFirst(), partition));
            }
            return result;
        }).stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }

    @Override
    public IKeyedObjectDescriber<TestHistoryEntry> getDescriber() {
        return testHistoryIndex.getDescriber();
    }

    @Override
    public TestHistoryEntry getById(String id) throws StorageException {
        // For example, "a/b" + separator + "p1" gives path "a/b" and partition "p1"; an id without
        // a separator gives partition "".
        PartitionAndPath pathAndPartition = decomposeId(id);
        String path = pathAndPartition.getUniformPath();
        String partition = pathAndPartition.getPartition();
        // A partition the test does not have yields a copy with empty results and durations.
        return testHistoryIndex.getById(path).copyWithDataForPartitionOnly(partition);
    }

    @Override
    public List<TestHistoryEntry> getByIds(List<String> ids) throws StorageException {
        // Ids for different partitions of one test map to the same path here, so the wrapped index
        // can be asked for the same path more than once.
        List<String> pathLevelIds = ids.stream()
                .map(TestHistoryByPartitionDelegateIndex::extractPathPart)
                .toList();
        // Paths the wrapped index cannot find come back as null and are dropped here.
        List<TestHistoryEntry> historyEntriesById = testHistoryIndex.getByIds(pathLevelIds).stream()
                .filter(Objects::nonNull)
                .toList();
        // Re-keys every partition copy by its composed id, so it can be matched against the
        // requested ids.
        List<Pair<String, TestHistoryEntry>> partitionLevelIDsToEntries = historyEntriesById.stream()
                .flatMap(entry -> entry.expandToOnePerPartition().stream())
                .map(entry -> Pair.createPair(
                        composeId(entry.getSecond().getUniformPath(), entry.getFirst()), entry.getSecond()))
                .toList();
        Map<String, TestHistoryEntry> composedIdToEntryMap = new HashMap<>();
        partitionLevelIDsToEntries.forEach(entry -> composedIdToEntryMap.put(entry.getFirst(), entry.getSecond()));
        // Results follow the order of the requested ids. An unknown id, including an existing test
        // with a partition it lacks, maps to null. A repeated id returns the same entry again.
        return ids.stream().map(composedIdToEntryMap::get).collect(Collectors.toList());
    }

    @Override
    public List<TimedShallowObjectState> query(List<String> valueColumns,
            PairList<String, String> exactValueColumns) throws StorageException {
        // Delegates to the timestamped overload so the results are expanded in the same way.
        return query(valueColumns, exactValueColumns, Long.MAX_VALUE - 1);
    }

    /**
     * Allows a given columnValue that might match multiple partitions to be split up into multiple values for each
     * matching partition.
     */
    private static Map<String, Object> splitByPartition(String columnName, Object valueOfAllPartitions) {
        // For the partitions column, ["p1","p2"] becomes "p1"→["p1"] and "p2"→["p2"]. For a map
        // column, {p1=PASSED, p2=FAILED} becomes "p1"→{p1=PASSED} and "p2"→{p2=FAILED}. Insertion
        // order follows the source value.
        Map<String, Object> valueByPartition = new LinkedHashMap<>();
        if (PARTITIONS_COLUMN.equals(columnName)) {
            @SuppressWarnings("unchecked")  // if column is PARTITIONS_COLUMN, it is List<Object> as per the index schema
            Collection<Object> partitions = (Collection<Object>) valueOfAllPartitions;
            for (Object partition : partitions) {
                // Objects.toString turns a null partition into the key "null".
                valueByPartition.put(Objects.toString(partition), List.of(partition));
            }
            return valueByPartition;
        } else {
            @SuppressWarnings("unchecked")  // if column is not PARTITIONS_COLUMN, it is a Map<Object, Object> as per the index schema
            Map<Object, Object> valueOfAllPartitionsMap = (Map<Object, Object>) valueOfAllPartitions;
            valueOfAllPartitionsMap.forEach(
                    (partitionKey, value) -> valueByPartition.put(Objects.toString(partitionKey), Map.of(partitionKey, value)));
            return valueByPartition;
        }
    }

    /**
     * Expands the given state to have one element for each partition that is matched by it.
     */
    private static Collection<TimedShallowObjectState> expandToPartitionLevel(TimedShallowObjectState testLevelResult, List<String> allColumnNames) {
        // Partition states are created lazily, when a partitioned value first names a partition.
        Map<String, TimedShallowObjectState> partitionLevelResults = new HashMap<>();

        // The first pass reads only partitioned columns, which decide which partitions exist.
        for (int columnIndex = 0; columnIndex < testLevelResult.columnCount(); columnIndex++) {
            int finalColumnIndex = columnIndex;
            // Assumes that column indices of the state line up with the order of allColumnNames.
            String columnName = allColumnNames.get(columnIndex);
            if (PARTITIONED_COLUMNS.contains(columnName)) {
                testLevelResult.iterateValues(columnIndex, (timestamp, valueAtTimestamp) ->
                        splitByPartition(columnName, valueAtTimestamp).forEach((partition, value) -> {
                            TimedShallowObjectState partitionLevelResult = partitionLevelResults.computeIfAbsent(partition, key -> new TimedShallowObjectState(
                                    composeId(testLevelResult.getId(), key), testLevelResult.columnCount()));
                            partitionLevelResult.insert(finalColumnIndex, timestamp, value);
                        }));
            }
        }
        // This happens when every partitioned column is empty for this test.
        if (partitionLevelResults.isEmpty()) {
            // there is no data for any partition. Return the result without expansion, so no information is completely lost.
            return List.of(buildResultWithoutPartitionData(testLevelResult));
        }

        // The second pass copies shared columns into every partition state. It must run after the
        // first pass, since before that the set of partitions is not yet known.
        for (int columnIndex = 0; columnIndex < testLevelResult.columnCount(); columnIndex++) {
            int finalColumnIndex = columnIndex;
            if (!PARTITIONED_COLUMNS.contains(allColumnNames.get(columnIndex))) {
                testLevelResult.iterateValues(columnIndex, (timestamp, valueAtTimestamp) -> {
                    for (TimedShallowObjectState partitionLevelResult : partitionLevelResults.values()) {
                        partitionLevelResult.insert(finalColumnIndex, timestamp, valueAtTimestamp);
                    }
                });
            }
        }
        return partitionLevelResults.values();
    }

    private static TimedShallowObjectState buildResultWithoutPartitionData(TimedShallowObjectState testLevelResult) {
        // The empty partition matches the default that decomposeId uses for ids without partition
        // data.
        TimedShallowObjectState result = new TimedShallowObjectState(composeId(testLevelResult.getId(), ""), testLevelResult.columnCount());
        for (int columnIndex = 0; columnIndex < testLevelResult.columnCount(); columnIndex++) {
            int finalColumnIndex = columnIndex;
            testLevelResult.iterateValues(columnIndex, (timestamp, valueAtTimestamp) ->
                    result.insert(finalColumnIndex, timestamp, valueAtTimestamp));
        }
        return result;
    }

    @Override
    public List<TimedShallowObjectState> query(List<String> valueColumns,
            PairList<String, String> exactValueColumns, long timestamp) throws StorageException {
        // Passes the query arguments through, since they are needed to rebuild the column order
        // that the result states use.
        return expandToPartitionLevel(valueColumns, exactValueColumns, testHistoryIndex.query(valueColumns, exactValueColumns, timestamp));
    }

    @Override
    public List<TimedShallowObjectState> queryLatestValues(List<String> valueColumns,
            PairList<String, String> exactValueColumns, long timestamp) throws StorageException {
        return expandToPartitionLevel(valueColumns, exactValueColumns, testHistoryIndex.queryLatestValues(valueColumns, exactValueColumns, timestamp));
    }

    /** Expand result of query to partition level. */
    private List<TimedShallowObjectState> expandToPartitionLevel(List<String> valueColumns, PairList<String, String> exactValueColumns, List<TimedShallowObjectState> testLevelResults) {
        // Value columns come first, then exact-match columns, then always-queried columns.
        // Duplicates keep their first position.
        Set<String> allColumnNamesOrderedSet = new LinkedHashSet<>();
        allColumnNamesOrderedSet.addAll(valueColumns);
        allColumnNamesOrderedSet.addAll(exactValueColumns.getFirstList());
        allColumnNamesOrderedSet.addAll(getAlwaysQueryColumns());
        List<String> allColumnNames = List.copyOf(allColumnNamesOrderedSet);

        // The capacity is only a starting size; expansion can yield several states per test.
        List<TimedShallowObjectState> partitionLevelResults = new ArrayList<>(testLevelResults.size());
        for (TimedShallowObjectState testLevelResult : testLevelResults) {
            Collection<TimedShallowObjectState> expandedResult = TestHistoryByPartitionDelegateIndex.expandToPartitionLevel(
                    testLevelResult, allColumnNames);
            partitionLevelResults.addAll(expandedResult);
        }
        return partitionLevelResults;
    }

    @Override
    public Collection<String> getAlwaysQueryColumns() {
        // Always querying the partitions column means a test's partitions show up even when it has
        // no result or duration values.
        return Set.of(PARTITIONS_COLUMN);
    }

    @Override
    public PairList<String, EKeyedObjectType> getKnownColumns() throws StorageException {
        return testHistoryIndex.getKnownColumns();
    }

    @Override
    public EKeyedObjectType getColumnType(String columnName) throws StorageException {
        return testHistoryIndex.getColumnType(columnName);
    }

    @Override
    public List<String> getKnownValues(String key) throws StorageException {
        return testHistoryIndex.getKnownValues(key);
    }

    /** Add path-partition_separator-{@link PartitionAndPath#getPartition()} to {@code path} to construct an id */
    @VisibleForTesting
    public static String composeId(String path, String partition) {
        // For example, ("a/b", "p1") gives "a/b" + separator + "p1", and an empty partition leaves
        // a trailing separator.
        return path + PATH_PARTITION_SEPARATOR + partition;
    }

    /** Return {@link PartitionAndPath} for {@code identifier} assuming it as created with {@link #composeId(String, String)} */
    private static PartitionAndPath decomposeId(String identifier) {
        String partition = "";
        // String.split drops trailing empty strings, so an id ending in the separator yields one
        // element. An id with more than one separator yields more than two elements, and the
        // partition then stays "".
        String[] separated = identifier.split(PATH_PARTITION_SEPARATOR);
        String path = separated[0];
        if (separated.length == 2) {
            partition = separated[1];
        } // otherwise, there is no partition data in the id and the default partition "" is used.
        return new PartitionAndPath(partition, path);
    }

    /** Return path part from an identifier created with {@link #composeId(String, String)}. */
    private static String extractPathPart(String identifier) {
        // Strips the partition, so that ids for all partitions of a test map to the same lookup
        // key in the wrapped index.
        return decomposeId(identifier).getUniformPath();
    }
}
