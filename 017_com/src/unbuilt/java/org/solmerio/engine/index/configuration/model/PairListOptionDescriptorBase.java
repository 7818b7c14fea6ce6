package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import java.lang.reflect.Field;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Option holding an ordered list of key and value pairs written as "k1 -> v1, k2 -> v2".
 */
public abstract class PairListOptionDescriptorBase<T> extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Separator used to split parts in the list (e.g 'key1 -> value1, key2 -> value2') */
	private static final String PART_SEPARATOR = "->";

	protected PairListOptionDescriptorBase(ConfigExposed annotation, Field field, Class<T> genericType) {
		super(annotation, field, genericType.getSimpleName());
	}

	/** Constructor to allow subtypes that are not backed by annotations */
	protected PairListOptionDescriptorBase(String name, String description) {
		super(name, description);
	}

	
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return parseFromString(optionValue, this::parseSecond);
	}

	/**
	 * Parses a pair list from its string representation, using the given function to parse the second value of the
	 * pairs)
	 */
	protected static <T> PairList<String, T> parseFromString(String optionValue,
			CollectionUtils.FunctionWithException<String, T, ProjectConfigurationException> secondValueParser)
			throws ProjectConfigurationException {
		PairList<String, T> result = new PairList<>();
		// Null or empty text yields an empty list.
		if (!StringUtils.isEmpty(optionValue)) {
			// Commas always separate pairs, so neither keys nor values can contain a comma.
			String[] parts = optionValue.split(",");
			for (String part : parts) {
				if (!part.contains(PART_SEPARATOR)) {
					throw new ProjectConfigurationException(
							"Malformed pair list! Missing '" + PART_SEPARATOR + "' in " + part + ".");
				}
				// Splits at the first "->" only, so "a -> b -> c" gives key "a" and value "b ->
				// c". Keys and values are trimmed; duplicate keys are kept as separate pairs.
				String[] keyValue = part.split(PART_SEPARATOR, 2);
				result.add(keyValue[0].trim(), secondValueParser.apply(keyValue[1].trim()));
			}
		}
		return result;
	}

	@Override
	public String retrieveValueAsString() {
		StringBuilder builder = new StringBuilder();
		Object value = retrieveValue();
		// Any other value type yields an empty string.
		if (value instanceof PairList<?, ?>) {
			PairList<?, ?> pairList = (PairList<?, ?>) value;
			for (int i = 0; i < pairList.size(); i++) {
				if (builder.length() > 0) {
					builder.append(", ");
				}
				// Written without spaces around "->", e.g. "a->1, b->2"; parsing trims, so this
				// reads back to the same pairs.
				builder.append(pairList.getFirst(i)).append(PART_SEPARATOR).append(pairList.getSecond(i));
			}
		}
		return builder.toString();
	}

	/** Parses the second part of the value */
	protected abstract T parseSecond(String optionValue) throws ProjectConfigurationException;

}
