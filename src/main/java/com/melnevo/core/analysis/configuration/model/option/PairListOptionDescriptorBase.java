package com.melnevo.core.analysis.configuration.model.option;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A configuration option that consists of a {@link PairList} of Strings and the supplied generic type, separated by
 * "->". To configure several of those, separate them by commas or newlines.
 */
public abstract class PairListOptionDescriptorBase<T> extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;
	/**
	 * Pairs are split on commas and newlines alike, so "a -> b, c -> d" and the same entries on
	 * separate lines parse identically.
	 */
	private static final Pattern PAIR_SEPARATOR_PATTERN = Pattern.compile("[,\\n]");
	private static final String PART_SEPARATOR = "->";
	private static final String PART_SEPARATOR_WITH_SPACE = " -> ";

	/** Constructor. */
	protected PairListOptionDescriptorBase(ConfigExposed annotation, Field field, Class<T> genericType) {
		super(annotation, field, genericType.getSimpleName());
	}

	/**
	 * This constructor takes template arguments instead of using a {@link Field} and an annotation, so it should only
	 * be used for so called synthetic options that are not backed by a field.
	 */
	protected PairListOptionDescriptorBase(String name, String description) {
		super(name, description);
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return parseFromString(optionValue, this::parseSecond);
	}

	/**
	 * Parses a comma separated list of pairs. A pair is structured like {@code first -> second}, e.g. {@code HEAD ->
	 * refs/heads/master}
	 *
	 * @param optionValue aka the string to be parsed
	 */
	protected static <T> PairList<String, T> parseFromString(String optionValue,
															 FunctionWithException<String, T, ProjectConfigurationException> secondValueParser)
			throws ProjectConfigurationException {
		PairList<String, T> result = new PairList<>();
		// An empty or null value yields an empty list instead of an error.
		if (StringUtils.isEmpty(optionValue)) {
			return result;
		}

		List<String> parts = StringUtils.splitToList(optionValue, PAIR_SEPARATOR_PATTERN);
		for (String part : parts) {
			// Every non-empty piece must contain "->"; a trailing comma or blank line yields an
			// empty piece and fails here.
			if (!part.contains(PART_SEPARATOR)) {
				throw new ProjectConfigurationException("Malformed pair list! Missing '->' in " + part + ".");
			}
			// Only the first "->" separates, so "a -> b -> c" gives key "a" and the value "b -> c"
			// to the parser.
			Pair<String, String> keyValue = StringUtils.splitAtFirst(part, PART_SEPARATOR);
			// Both sides are trimmed, so spaces around "->" are not significant; duplicate keys
			// are kept as separate entries.
			result.add(keyValue.getFirst().trim(), secondValueParser.apply(keyValue.getSecond().trim()));
		}
		return result;
	}

	@Override
	public String retrieveValueAsString(CodeScopeName codeScopeName) {
		return getValueAsString(retrieveValue(codeScopeName));
	}

	@Override
	public String getDefaultValueAsString() {
		if (defaultValue == null) {
			return null;
		}
		return getValueAsString(defaultValue);
	}

	/** Renders the given value as per {@link #retrieveValueAsString(CodeScopeName)}. */
	public static String getValueAsString(Object value) {
		StringBuilder result = new StringBuilder();
		// Values that are not a PairList, including null, render as an empty string.
		if (value instanceof PairList) {
			PairList<?, ?> entries = ((PairList<?, ?>) value);
			String separator = PART_SEPARATOR;
			// Under this toggle entries render as "a -> b" instead of "a->b"; both forms parse
			// back to the same pairs.
			if (EFeatureToggle.BMW_BUILD_SCRIPT_COMPATIBILITY_MODE.isEnabled()) {
				separator = PART_SEPARATOR_WITH_SPACE;
			}

			for (int i = 0; i < entries.size(); i++) {
				// The ", " separator goes only between entries, for example two pairs give "a->b,
				// c->d".
				if (!result.isEmpty()) {
					result.append(", ");
				}
				result.append(entries.getFirst(i)).append(separator).append(entries.getSecond(i));
			}
		}
		return result.toString();
	}

	/** Parse the second value of a pair. */
	protected abstract T parseSecond(String optionValue) throws ProjectConfigurationException;

	@Override
	public @NonNull String normalizeValue(@Nullable String value) throws ProjectConfigurationException {
		// Normalizing parses and re-renders, so spacing and newline separators are unified and
		// malformed input throws here.
		return getValueAsString(parseValue(value));
	}
}
