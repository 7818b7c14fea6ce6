package com.melnevo.service.portfolio;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Executes queries on lists of {@link PortfolioEntryQueryRow}s.
 */
public final class PortfolioEntryQuery {

    public static final String INVALID_QUERY_MESSAGE_PREFIX = "Invalid portfolio entry query:";

    private static final Logger LOGGER = LogManager.getLogger();

    private PortfolioEntryQuery() {
        throw new UtilsInstantiationNotSupportedException();
    }

    /**
     * @return the given rows filtered by the given query. A blank query selects everything.
     */
    public static List<PortfolioEntryQueryRow> selectMatchingRows(List<PortfolioEntryQueryRow> rows, String query)
            throws StorageException, QueryParsingException, QueryCompilationException {
        // A blank query returns the same list instance unfiltered; it is not copied.
        if (query.isBlank()) {
            return rows;
        }

        // A new describer is created for each call. The preprocessor rewrites quality-goal terms
        // before evaluation, and the field-name set restricts which fields the query may
        // reference.
        var describer = new PortfolioEntryDescriber();
        return QueryEngine.select(rows, describer, query, List.of(new QualityGoalQueryPreprocessor()),
                describer.getQueryableFieldNames());
    }

    /**
     * Like {@link #selectMatchingRows}, but lenient with respect to the query: if it cannot be parsed or compiled, a
     * debug message gets logged and all rows are returned. For validating a query, use {@link #validate} instead.
     */
    public static List<PortfolioEntryQueryRow> selectMatchingRowsOrAll(List<PortfolioEntryQueryRow> rows, String query)
            throws StorageException {
        try {
            // StorageException is not caught and still propagates.
            return selectMatchingRows(rows, query);
        } catch (QueryParsingException | QueryCompilationException e) {
            // The message is logged at debug level only, so an invalid stored query falls back
            // silently to showing all rows.
            LOGGER.debug("Offering every portfolio entry: {}", invalidQueryMessage(e.getMessage()), e);
            return rows;
        }
    }

    /**
     * Checks whether the given query is valid, without caring about any objects to run it against.
     *
     * @throws QueryParsingException if the query does not parse (e.g. invalid syntax)
     * @throws QueryCompilationException if the query parses, but errs on the validity level (e.g. unknown field)
     */
    public static void validate(String query) throws StorageException, QueryParsingException, QueryCompilationException {
        // Running against an empty list still parses and compiles the query, so errors surface
        // without evaluating any rows.
        selectMatchingRows(List.of(), query);
    }

    /**
     * @param cause the message of the thrown {@link QueryParsingException} or {@link QueryCompilationException}
     * @return A self-contained string suitable for user-facing messages.
     */
    public static String invalidQueryMessage(String cause) {
        // Example: "Invalid portfolio entry query: unknown field x".
        return INVALID_QUERY_MESSAGE_PREFIX + " " + cause;
    }
}
