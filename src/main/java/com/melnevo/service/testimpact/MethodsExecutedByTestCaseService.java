/*
 * Serves a CSV download that lists, for each test execution matched by a test query, the methods
 * its recorded coverage reached, with file path, method name and start and end lines. The request
 * handler runs the query against the test history, keeps only test-execution paths and resolves
 * them to coverage units in the chosen partitions. Those units are processed in windows of 100.
 * For each window, covered method sets are fetched, their method ids are turned into locations in
 * one bulk lookup, and method details are then fetched in a second bulk lookup. Every index is
 * opened with the same history access option, so all data describes the same commit.
 */
package com.melnevo.service.testimpact;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.MethodIdMap;
import com.melnevo.index.testimpact.MethodSet;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.service.IteratorStreaming;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.issues.QueryServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Gatherers;

import org.solmerio.engine.core.stream.IIteratorWithException;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jspecify.annotations.NonNull;

/**
 * Provides details about methods coverage by test runs matching a given test impact query.
 *
 * @see QueryServiceBase
 */
@Path("api/projects/{project}/test-query/executed-methods.csv")
public class MethodsExecutedByTestCaseService extends QueryServiceBase {

    /**
     * The "query" parameter is required but may be empty, and "t" selects the commit whose data is
     * read.
     */
    @GET
    @Operation(summary = "Get methods executed by the queried tests", description = "Returns all methods executed by " +
            "the given test execution(s) matched by the given query, as a *.csv file.", tags = "Test Coverage", responses = {
            @ApiResponse(responseCode = "400", description =
                    "Could not process query."),
    })
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Produces("text/csv")
    public Response getMethodsExecutedByTest(
            @Parameter(required = true, allowEmptyValue = true) @QueryParam("query") String query,
            @Parameter(description = "The partitions to consider for the test executions") @QueryParam("partition") Set<String> partitions,
            @Parameter(description = "Whether all partitions should be included") @QueryParam("all-partitions") @DefaultValue("true") boolean allPartitions,
            @Parameter(description = "Commit for which the data should be provided.") @QueryParam("t") UnresolvedCommitDescriptor unresolvedCommit) throws StorageException {

        // This option is passed to each of the four indexes opened below, which keeps the query
        // result, the coverage data and the method data on one commit.
        HistoryAccessOption historyAccessOption = determineHistoryOptionExact(unresolvedCommit);

        TestHistoryIndex testHistoryIndex = openProjectIndex(TestHistoryIndex.class, historyAccessOption);

        List<String> queriedTests =
                performQueryWithErrorHandling(query, testHistoryIndex, historyAccessOption, StoredQueryIndex.EStoredQueryType.TEST, serviceInfo);
        // Query results that are not test-execution paths are dropped here, and the set merges
        // duplicate paths before they are resolved against coverage.
        Set<UniformPath> queriedTestsExecutionPaths =
                queriedTests.stream().map(UniformPathCompatibilityUtil::convert)
                        .filter(UniformPath::isTestExecutionPath).collect(Collectors.toSet());

        CoverageUnitToMethodsMapIndex coverageIndex =
                openProjectIndex(CoverageUnitToMethodsMapIndex.class, historyAccessOption);

        Set<String> consideredPartitions = partitions;
        // The default is true, and in that case any "partition" values from the request are
        // ignored in favour of every partition the coverage index reports.
        if (allPartitions) {
            consideredPartitions = new HashSet<>(coverageIndex.getPartitions());
        }

        // The order of this list matters: the windows below preserve it, and each window is later
        // matched by position against the method sets returned for it.
        List<PartitionAndPath> partitionAndCoverageUnits = coverageIndex.resolveTestsWithCoverage(
                CollectionUtils.mapToSet(queriedTestsExecutionPaths, UniformPath::toString), consideredPartitions);

        // Both indexes are opened once here and shared by every window, instead of being reopened
        // for each batch.
        MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOption);
        MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);

        // for performance reasons, process the tests in chunks of 100. This way the required method info can be
        // efficiently queried in bulk from the index.
        IIteratorWithException<CsvRow, StorageException> rowIterator = IStreamWithException.wrap(partitionAndCoverageUnits.stream())
                .withException(StorageException.class)
                .gather(Gatherers.windowFixed(100))
                .map((List<PartitionAndPath> tests) -> getCsvRowsForTests(tests, coverageIndex, methodIdIndex, methodInfoIndex))
                .flatMapStream(Collection::stream)
                .toIterator();

        // The header columns are in the same order as the fields that CsvRow.toArray writes. The
        // row iterator is passed in directly rather than being collected into a list first.
        StreamingOutput streamingOutput =
                IteratorStreaming.createCsvStreamFromIterator(
                        new String[]{"test", "file-path", "method-name", "start-line", "end-line"},
                        CsvRow::toArray, rowIterator);
        return ResponseUtils.getFileDownloadResponse(streamingOutput, MoreMediaTypes.TEXT_CSV_TYPE, "methods-executed-by-test.csv");
    }

    /**
     * For each passed test several database queries are needed, hence, it is way to slow to process that
     * information for each row. This function batches these database calls by first collecting all methods
     * of all given tests, and then querying the required information for all of these methods in one go.
     * The resulting CSV rows have a mapping from the test for each row again
     */
    private static @NonNull List<CsvRow> getCsvRowsForTests(List<PartitionAndPath> tests, CoverageUnitToMethodsMapIndex coverageIndex, MethodIdIndex methodIdIndex, MethodInfoIndex methodInfoIndex) throws StorageException {
        // This first step produces a set of method locations for each test. The second step takes
        // the union of those sets, so each distinct method in the window needs only one detail
        // lookup.
        SetMap<UniformPath, MethodLocation> testedMethodsPerTest = getTestedMethods(tests, coverageIndex, methodIdIndex);
        return createCsvRowData(testedMethodsPerTest, methodInfoIndex);
    }

    /**
     * Returns a mapping from test to all methods tested by that test.
     */
    private static SetMap<UniformPath, MethodLocation> getTestedMethods(List<PartitionAndPath> partitionAndCoverageUnits, CoverageUnitToMethodsMapIndex coverageIndex, MethodIdIndex methodIdIndex) throws StorageException {
        // CollectionUtils.forEach below pairs each coverage unit with the method set at the same
        // position in this list, so the two lists must line up.
        List<MethodSet> methodSets = coverageIndex.getMethodSetsCoveredBy(partitionAndCoverageUnits);
        // A single bulk lookup resolves the method ids of every set in the window, rather than one
        // lookup per coverage unit.
        MethodIdMap methodIdMap = getMethodIdMap(methodSets, methodIdIndex);
        SetMap<UniformPath, MethodLocation> result = new SetMap<>();
        CollectionUtils.forEach(partitionAndCoverageUnits, methodSets, (partitionAndCoverageUnit, methodSet) -> {
            Set<MethodId> methodIds = methodSet.toSet();
            // Method ids that have no location in the map are skipped. Coverage units that convert
            // to the same uniform path share one entry, and because the values are sets, a method
            // reached more than once is kept only once.
            methodIds.stream()
                    .map(methodIdMap::getMethodLocation)
                    .filter(Objects::nonNull)
                    .forEach(methodLocation -> result.add(partitionAndCoverageUnit.toUniformPath(), methodLocation));
        });
        return result;
    }

    private static MethodIdMap getMethodIdMap(List<MethodSet> methodSets, MethodIdIndex methodIdIndex) throws StorageException {
        // Ids from all sets are flattened into one list, which can hold repeats when several tests
        // reach the same method.
        List<UniformPath> methodIdUniformPaths = methodSets.stream()
                .map(MethodSet::toSet)
                .flatMap(Collection::stream)
                .map(MethodId::getUniformPath)
                .toList();
        return methodIdIndex.getAllMappingsFor(methodIdUniformPaths);
    }

    private static List<CsvRow> createCsvRowData(SetMap<UniformPath, MethodLocation> testedMethodsPerTest,
                                                 MethodInfoIndex methodInfoIndex) throws StorageException {
        // Details for every method in the window are fetched in one call before the loop builds
        // any rows.
        Map<MethodLocation, MethodInfo> methodInfos = getMethodInfos(testedMethodsPerTest, methodInfoIndex);
        List<CsvRow> csvRows = new ArrayList<>();
        for (Map.Entry<UniformPath, Set<MethodLocation>> entry : testedMethodsPerTest.entrySet()) {
            UniformPath testExecutionPath = entry.getKey();
            Set<MethodLocation> testedMethods = entry.getValue();
            for (MethodLocation methodLocation : testedMethods) {
                MethodInfo methodInfo = methodInfos.get(methodLocation);
                // A method location with no stored details produces no row, so a test may have
                // fewer rows than covered methods, or none at all.
                if (methodInfo == null) {
                    continue;
                }
                String readableTestName = TestUniformPathUtils.convertCoverageUnitPathToTestName(testExecutionPath.toString());
                // The lookup was keyed by offset-based regions, but the CSV reports the start and
                // end lines from the line-based region.
                csvRows.add(new CsvRow(readableTestName, methodLocation.getUniformPath(),
                        methodInfo.getMethodName(),
                        methodInfo.getLineBasedRegion().getStart(),
                        methodInfo.getLineBasedRegion().getEnd()));
            }
        }
        return csvRows;
    }

    private static Map<MethodLocation, MethodInfo> getMethodInfos(SetMap<UniformPath, MethodLocation> testedMethodsPerTest, MethodInfoIndex methodInfoIndex) throws StorageException {
        // getValues can repeat a location across tests, and the HashSet removes the repeats; for
        // example, two tests that both reach method m lead to a single query pair for m.
        Set<MethodLocation> methodLocations = new HashSet<>(testedMethodsPerTest.getValues());
        PairList<UniformPath, OffsetBasedRegion> methodInfosToQuery = new PairList<>();
        // Each query pair is the file path plus the method's offset region, which matches the path
        // and region that each MethodLocation carries.
        methodLocations.forEach(methodLocation -> methodInfosToQuery.add(methodLocation.getUniformPath(), methodLocation.getRegion()));
        return methodInfoIndex.getMethodInfoMapForExactPaths(methodInfosToQuery);
    }

    /**
     * One CSV line holds one test and one method it executed; filePath is converted to a string
     * only when the row is written.
     */
    private record CsvRow(String testName, UniformPath filePath, String methodName, int startLine, int endLine) {
        private String[] toArray() {
            return new String[]{
                    testName,
                    filePath.toString(),
                    methodName,
                    String.valueOf(startLine),
                    String.valueOf(endLine)
            };
        }
    }

}
