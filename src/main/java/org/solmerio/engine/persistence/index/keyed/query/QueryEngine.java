package org.solmerio.engine.persistence.index.keyed.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.keyed.query.tree.FieldOperand;
import org.solmerio.engine.persistence.index.keyed.query.tree.IFieldResolver;
import org.solmerio.engine.persistence.index.keyed.query.tree.IFieldValues;
import org.solmerio.engine.persistence.index.keyed.query.tree.QueryNodeBase;
import org.solmerio.engine.persistence.index.keyed.query.trend.ITrendCollector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Runs queries on keyed object indexes (at a time or as trend) and on lists of objects. */
public final class QueryEngine {

	private QueryEngine() {
		// utility class
	}

	/** The context of a query: its time range and the preprocessors of its tokens. */
	public interface IQueryContext {

		/** Returns the start of the time range (for trends). */
		long getStartTime();

		/** Returns the end of the time range, the time single-time queries run at. */
		long getEndTime();

		/** Returns the preprocessors to apply to the query tokens. */
		List<IQueryPreprocessor> getPreprocessors();
	}

	/** Returns the sorted ids of the objects of the index that match the query at the end time of the context. */
	public static List<String> selectIds(IKeyedObjectIndex<?> index, String query, IQueryContext context)
			throws StorageException, QueryParsingException, QueryCompilationException {
		CompiledQuery compiled = compile(index, query, context, List.of());
		long timestamp = context.getEndTime();
		TreeSet<String> ids = new TreeSet<>();
		for (TimedShallowObjectState state : compiled.queryStates(index, timestamp)) {
			if (compiled.matches(state, timestamp)) {
				ids.add(state.getId());
			}
		}
		return new ArrayList<>(ids);
	}

	/**
	 * Returns the trend of the query between the start and end time of the context: the collector's value at the start
	 * and at every change of a relevant object value after it.
	 */
	public static <T> PairList<Long, T> selectTrend(IKeyedObjectIndex<?> index, String query, IQueryContext context,
			ITrendCollector<T> collector) throws StorageException, QueryParsingException, QueryCompilationException {
		CompiledQuery compiled = compile(index, query, context, collector.getRequiredColumns());
		long start = context.getStartTime();
		long end = context.getEndTime();
		List<TimedShallowObjectState> states = compiled.queryStates(index, end);
		TreeSet<Long> timestamps = new TreeSet<>();
		timestamps.add(start);
		for (TimedShallowObjectState state : states) {
			for (long timestamp : state.getChangeTimestamps()) {
				if (timestamp > start && timestamp <= end) {
					timestamps.add(timestamp);
				}
			}
		}
		PairList<Long, T> trend = new PairList<>();
		for (long timestamp : timestamps) {
			List<TimedShallowObjectState> matches = new ArrayList<>();
			for (TimedShallowObjectState state : states) {
				if (compiled.matches(state, timestamp)) {
					matches.add(state);
				}
			}
			trend.add(timestamp, collector.collect(timestamp, matches, compiled.columnIndexes));
		}
		return trend;
	}

	/**
	 * Returns the objects matching the query, in their order. Fields are resolved (ignoring case) against the given
	 * field names.
	 */
	public static <T> List<T> select(List<T> objects, IKeyedObjectDescriber<T> describer, String query,
			List<? extends IQueryPreprocessor> preprocessors, Set<String> fieldNames)
			throws StorageException, QueryParsingException, QueryCompilationException {
		QueryNodeBase node = QueryParser.parse(query, preprocessors);
		Map<String, String> canonicalNames = new HashMap<>();
		for (String fieldName : fieldNames) {
			canonicalNames.put(fieldName.toLowerCase(Locale.ROOT), fieldName);
		}
		Predicate<IFieldValues> predicate = node.compile(new IFieldResolver() {
			@Override
			public String resolve(String fieldName) throws QueryCompilationException {
				return resolveField(canonicalNames, fieldName);
			}

			@Override
			public EKeyedObjectType getType(String resolvedField) {
				return describer.getType(resolvedField);
			}
		});
		List<T> result = new ArrayList<>();
		for (T object : objects) {
			if (predicate.test(field -> describer.getValueAccessor(field).apply(object))) {
				result.add(object);
			}
		}
		return result;
	}

	/** Returns the canonical name of the field. */
	private static String resolveField(Map<String, String> canonicalNames, String fieldName)
			throws QueryCompilationException {
		String canonical = canonicalNames.get(fieldName.toLowerCase(Locale.ROOT));
		if (canonical == null) {
			throw new QueryCompilationException(
					"Unknown field '" + fieldName + "'. Known fields: " + new TreeSet<>(canonicalNames.values()),
					fieldName);
		}
		return canonical;
	}

	/** Parses and compiles the query for the index. */
	private static CompiledQuery compile(IKeyedObjectIndex<?> index, String query, IQueryContext context,
			Collection<String> additionalColumns)
			throws StorageException, QueryParsingException, QueryCompilationException {
		QueryNodeBase node = QueryParser.parse(query, context.getPreprocessors());
		PairList<String, EKeyedObjectType> knownColumns = index.getKnownColumns();
		Map<String, String> canonicalNames = new HashMap<>();
		Map<String, EKeyedObjectType> types = new HashMap<>();
		for (int i = 0; i < knownColumns.size(); i++) {
			canonicalNames.put(knownColumns.getFirst(i).toLowerCase(Locale.ROOT), knownColumns.getFirst(i));
			types.put(knownColumns.getFirst(i), knownColumns.getSecond(i));
		}
		List<FieldOperand> operands = new ArrayList<>();
		node.collectFieldOperands(operands);
		LinkedHashSet<String> columns = new LinkedHashSet<>();
		for (FieldOperand operand : operands) {
			columns.add(resolveIndexField(canonicalNames, operand.getFieldName()));
		}
		columns.addAll(additionalColumns);
		for (String column : columns) {
			if (!types.containsKey(column)) {
				types.put(column, index.getColumnType(column));
			}
		}
		Predicate<IFieldValues> predicate = node.compile(new IFieldResolver() {
			@Override
			public String resolve(String fieldName) throws QueryCompilationException {
				return resolveIndexField(canonicalNames, fieldName);
			}

			@Override
			public EKeyedObjectType getType(String resolvedField) {
				return types.get(resolvedField);
			}
		});
		return new CompiledQuery(predicate, new ArrayList<>(columns));
	}

	/**
	 * Returns the canonical name of a field of the index. If the index knows no columns at all (has no objects),
	 * any field is accepted as is.
	 */
	private static String resolveIndexField(Map<String, String> canonicalNames, String fieldName)
			throws QueryCompilationException {
		if (canonicalNames.isEmpty()) {
			return fieldName;
		}
		return resolveField(canonicalNames, fieldName);
	}

	/** A query compiled for an index. */
	private static final class CompiledQuery {

		/** The condition on the field values. */
		private final Predicate<IFieldValues> predicate;

		/** The columns to query. */
		private final List<String> columns;

		/** The indexes of the columns in the query results. */
		private final Map<String, Integer> columnIndexes = new HashMap<>();

		/** Constructor. */
		private CompiledQuery(Predicate<IFieldValues> predicate, List<String> columns) {
			this.predicate = predicate;
			this.columns = columns;
			for (int i = 0; i < columns.size(); i++) {
				columnIndexes.put(columns.get(i), i);
			}
		}

		/** Returns the histories of the objects of the index up to the timestamp. */
		private List<TimedShallowObjectState> queryStates(IKeyedObjectIndex<?> index, long timestamp)
				throws StorageException {
			return index.query(columns, new PairList<>(), timestamp);
		}

		/** Whether the object exists and matches the query at the timestamp. */
		private boolean matches(TimedShallowObjectState state, long timestamp) {
			if (!state.existsAt(timestamp)) {
				return false;
			}
			return predicate.test(field -> {
				Integer column = columnIndexes.get(field);
				if (column == null) {
					return null;
				}
				return state.getValueAt(column, timestamp);
			});
		}
	}
}
