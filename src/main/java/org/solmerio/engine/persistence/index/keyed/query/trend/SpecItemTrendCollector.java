package org.solmerio.engine.persistence.index.keyed.query.trend;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.ValueDescriber;

/**
 * A trend of matching spec items with the numbers of them that are referenced by tests and by code (read from the
 * numeric reference count columns).
 */
public class SpecItemTrendCollector implements ITrendCollector<SpecItemTrendItem> {

	/** The column with the number of test references. */
	private final String testReferencesColumn;

	/** The column with the number of code references. */
	private final String codeReferencesColumn;

	/** Constructor. */
	public SpecItemTrendCollector(String testReferencesColumn, String codeReferencesColumn) {
		this.testReferencesColumn = testReferencesColumn;
		this.codeReferencesColumn = codeReferencesColumn;
	}

	@Override
	public List<String> getRequiredColumns() {
		return List.of(testReferencesColumn, codeReferencesColumn);
	}

	@Override
	public SpecItemTrendItem collect(long timestamp, List<TimedShallowObjectState> matchingObjects,
			Map<String, Integer> columnIndexes) {
		int tested = 0;
		int implemented = 0;
		for (TimedShallowObjectState specItem : matchingObjects) {
			if (isPositive(specItem.getValueAt(columnIndexes.get(testReferencesColumn), timestamp))) {
				tested++;
			}
			if (isPositive(specItem.getValueAt(columnIndexes.get(codeReferencesColumn), timestamp))) {
				implemented++;
			}
		}
		return new SpecItemTrendItem(matchingObjects.size(), tested, implemented);
	}

	/** Whether the value is a positive number. */
	private static boolean isPositive(@Nullable Object value) {
		if (value instanceof Number number) {
			return number.doubleValue() > 0;
		}
		if (value == null) {
			return false;
		}
		Double number = ValueDescriber.parseNumber(value.toString());
		return number != null && number > 0;
	}
}
