package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectValues;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * A field operand that selects entries of a map field by key, e.g. {@code projectProperty("team")}. The arguments
 * are key patterns ({@code *} and {@code ?} as wildcards, ignoring case); the operand's values are the values of all
 * entries with a matching key.
 */
public class MapAccessorOperand extends FieldOperand {

	/** The key patterns as written. */
	private final List<String> arguments;

	/** The compiled key pattern. */
	private final Pattern keyPattern;

	/** Constructor. */
	public MapAccessorOperand(String fieldName, List<String> arguments) throws QueryCompilationException {
		super(fieldName);
		this.arguments = List.copyOf(arguments);
		this.keyPattern = buildKeyPattern(arguments);
	}

	/** Returns the key patterns as written. */
	public List<String> getArguments() {
		return arguments;
	}

	/**
	 * Returns the pattern matching the keys selected by the key patterns (any of them).
	 *
	 * @throws QueryCompilationException
	 *             if there is no key pattern
	 */
	public static Pattern buildKeyPattern(List<String> arguments) throws QueryCompilationException {
		if (arguments.isEmpty()) {
			throw new QueryCompilationException("A map accessor needs at least one key", "()");
		}
		StringJoiner alternatives = new StringJoiner("|");
		for (String argument : arguments) {
			StringBuilder regex = new StringBuilder();
			for (String part : argument.split("(?=[*?])|(?<=[*?])")) {
				switch (part) {
				case "*" -> regex.append(".*");
				case "?" -> regex.append('.');
				default -> regex.append(Pattern.quote(part));
				}
			}
			alternatives.add("(?:" + regex + ")");
		}
		return Pattern.compile(alternatives.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/** Returns the values (as text) of the entries of the map whose key matches the pattern. */
	public static List<String> lookUpValues(@Nullable Map<String, ?> map, Pattern keyPattern) {
		List<String> values = new ArrayList<>();
		if (map == null) {
			return values;
		}
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			if (entry.getValue() != null && keyPattern.matcher(entry.getKey()).matches()) {
				values.add(entry.getValue().toString());
			}
		}
		return values;
	}

	@Override
	public List<String> getComparableValues(EKeyedObjectType type, @Nullable Object rawValue) {
		List<String> result = new ArrayList<>();
		if (rawValue instanceof Map<?, ?> map) {
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				if (keyPattern.matcher(String.valueOf(entry.getKey())).matches()) {
					result.addAll(KeyedObjectValues.getComparableValues(type.getElementType(), entry.getValue()));
				}
			}
		}
		return result;
	}

	@Override
	public boolean isApplicableTo(EKeyedObjectType type) {
		return type.isMap();
	}

	@Override
	public String toString() {
		return getFieldName() + arguments;
	}
}
