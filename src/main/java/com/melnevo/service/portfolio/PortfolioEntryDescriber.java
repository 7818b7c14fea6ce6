/*
 * Exposes PortfolioEntryQueryRow values as named, typed fields for the generic keyed-object query
 * engine. The constructor registers seven fields, each with a type and an extractor that reads the
 * value from a row: most are strings, the quality goal is a number and project properties are a
 * string map. PortfolioEntryQuery builds a new describer for each query and passes it, with
 * getQueryableFieldNames, to QueryEngine.select. Rows are identified by their entry UUID, and
 * every row reports the full registered key set.
 */
package com.melnevo.service.portfolio;

import com.melnevo.index.portfolio.EQualityGoal;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase;
import org.solmerio.engine.persistence.index.keyed.ValueDescriber;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Describer that makes {@link PortfolioEntryQueryRow}s queryable via the generic keyed-object query engine (e.g.
 * {@code entryName~/Frontend/ and thresholdProfile=Default}).
 */
public class PortfolioEntryDescriber extends KeyedObjectDescriberBase<PortfolioEntryQueryRow> {

	public static final String FIELD_PROJECT_ID = "projectId";

	public static final String FIELD_PROJECT_NAME = "projectName";

	public static final String FIELD_ENTRY_NAME = "entryName";

	public static final String FIELD_THRESHOLD_PROFILE = "thresholdProfile";

	public static final String FIELD_QUALITY_GOAL = "qualityGoal";

	public static final String FIELD_ORGANIZATION_PATH = "organizationPath";

	public static final String FIELD_PROJECT_PROPERTY = "projectProperty";

	public PortfolioEntryDescriber() {
		// The public project id is turned into its string form so it can be matched like the other
		// string fields.
		register(FIELD_PROJECT_ID,
				ValueDescriber.forValue(EKeyedObjectType.STRING,
						row -> row.projectId().toString()));
		register(FIELD_PROJECT_NAME,
				ValueDescriber.forValue(EKeyedObjectType.STRING,
						PortfolioEntryQueryRow::projectName));
		register(FIELD_ENTRY_NAME,
				ValueDescriber.forValue(EKeyedObjectType.STRING,
						PortfolioEntryQueryRow::entryName));
		register(FIELD_THRESHOLD_PROFILE,
				ValueDescriber.forValue(EKeyedObjectType.STRING,
						PortfolioEntryQueryRow::thresholdProfile));
		// The quality goal is described by its numeric rank, so comparisons follow the rank.
		register(FIELD_QUALITY_GOAL,
				ValueDescriber.forValue(EKeyedObjectType.NUMBER,
						row -> getComparableRank(row.qualityGoal())));
		register(FIELD_ORGANIZATION_PATH,
				ValueDescriber.forValue(EKeyedObjectType.STRING,
						PortfolioEntryQueryRow::organizationPath));
		// Rows are ordered by the string form of their sorted project properties.
		register(FIELD_PROJECT_PROPERTY,
				ValueDescriber.forMapElements(EKeyedObjectType.STRING_MAP, PortfolioEntryQueryRow::projectProperties,
						Comparator.comparing(row -> new TreeMap<>(row.projectProperties()).toString())));
	}

	/**
	 * Renders the rank as a decimal string, so rank 2 gives "2"; this is the value the qualityGoal
	 * field yields for a row. A null goal throws NullPointerException.
	 */
	public static String getComparableRank(EQualityGoal qualityGoal) {
		return Integer.toString(qualityGoal.getRank());
	}

	/**
	 * The registered field names, matched case-insensitively.
	 */
	public Set<String> getQueryableFieldNames() {
		// CASE_INSENSITIVE_ORDER makes a lookup such as contains("ENTRYNAME") succeed and merges
		// keys that differ only in case; a new set is built on each call.
		Set<String> fieldNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		fieldNames.addAll(getRegisteredKeys());
		return fieldNames;
	}

	/** Every registered field with its type. */
	public PairList<String, EKeyedObjectType> getKnownColumns() {
		PairList<String, EKeyedObjectType> columns = new PairList<>();
		// One pair per registered key, in the order getRegisteredKeys returns them, each with the
		// type given at registration.
		for (String field : getRegisteredKeys()) {
			columns.add(field, getType(field));
		}
		return columns;
	}

	@Override
	public String getId(PortfolioEntryQueryRow entry) {
		// The entry's UUID, not the project id, identifies a row, so two entries of the same
		// project remain separate objects.
		return entry.entryId().toString();
	}

	public String ensureIsAbsoluteId(String objectId, String toCheck) {
		// Returns toCheck unchanged; objectId is not consulted.
		return toCheck;
	}

	// Every row has all registered keys.
	@Override
	public List<String> getKeys(PortfolioEntryQueryRow entry) {
		return getRegisteredKeys();
	}

}
