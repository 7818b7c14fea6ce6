/*
 * The JSON result for one page of running profilers, holding the total count before pagination and
 * the page itself. The static factory hands the full list to the sort-and-pagination options
 * together with a lookup from field name to comparator. Those options pick the comparator for the
 * requested field and cut out the page. An unknown sort field surfaces as a 400 error from the
 * lookup.
 */
package com.melnevo.service.admin.profiler;

import static java.util.Comparator.comparing;
import static java.util.Comparator.nullsLast;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.SortAndPaginationOptions;

import jakarta.ws.rs.BadRequestException;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public record RunningProfilersResult(@JsonProperty int resultSize,
                                     @JsonProperty List<RunningProfilerInfoDTO> runningProfilers) {

    @JsonCreator
    public RunningProfilersResult {
    }

    /**
     * Creates a RunningProfilersResult from a list of running profilers by sorting and paginating.
     */
    public static RunningProfilersResult from(List<RunningProfilerInfoDTO> runningProfilers,
                                              SortAndPaginationOptions sortAndPaginationOptions) {
        // The cast fixes the method reference to the function type the pagination options expect.
        var comparatorProvider =
                (Function<String, Comparator<RunningProfilerInfoDTO>>)
                        RunningProfilersResult::getComparatorForField;
        // resultSize counts the whole unpaginated list; for example, 25 profilers with a page size
        // of 10 give resultSize 25 and at most 10 entries.
        return new RunningProfilersResult(runningProfilers.size(),
                sortAndPaginationOptions.sortAndPaginate(runningProfilers, comparatorProvider));
    }

    /**
     * Maps a field name to a comparator on the DTO. Only the health comparator tolerates null,
     * both for the element and for its value; the other comparators compare the keys directly.
     */
    private static Comparator<RunningProfilerInfoDTO> getComparatorForField(String sortBy) {
        return switch (sortBy) {
            case "hostname" -> comparing(
                    profiler -> profiler.processInformation().hostname());
            case "pid" -> comparing(
                    profiler -> profiler.processInformation().pid());
            case "configurationId" -> comparing(RunningProfilerInfoDTO::configurationId);
            case "startedAtTimestamp" -> comparing(profiler -> profiler.processInformation().startedAtTimestamp());
            case "lastHeartbeatTimestamp" -> comparing(RunningProfilerInfoDTO::lastHeartbeatTimestamp);
            case "status" -> comparing(RunningProfilerInfoDTO::status);
            // The outer nullsLast handles null records and the inner one handles null health
            // values, so both sort after every present value.
            case "health" -> nullsLast(comparing(RunningProfilerInfoDTO::health,
                    nullsLast(Comparator.naturalOrder())));

            // An unknown field name becomes a 400 Bad Request whose message quotes the field name.
            default ->
                    throw new BadRequestException("Running profilers cannot be sorted by \"" + sortBy + "\".");
        };
    }
}
