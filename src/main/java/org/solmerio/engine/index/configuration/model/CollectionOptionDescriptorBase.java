package org.solmerio.engine.index.configuration.model;

import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.IConfigOptionDescriptorBehaviour;

import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for collection options.
 */
public abstract class CollectionOptionDescriptorBase<T extends Collection<String>> extends
		ConfigOptionDescriptorBase {

	/** Prefix for comment */
	public static final String COMMENT_PREFIX = "##";

	/** Constructor */
	public CollectionOptionDescriptorBase(ConfigExposed annotation, Field field, String collectionType) {
		super(annotation, field, collectionType);
	}

	/**
	 * Constructor with an explicit behaviour.
	 */
	public CollectionOptionDescriptorBase(String name, String description, boolean multilineText,
										  IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	/** Constructor */
	protected CollectionOptionDescriptorBase(String name, String description) {
		super(name, description);
	}

	/** {@inheritDoc} */
	@Override
	public void setValueAndDefaultValue(String optionValue, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		// Only the default value is set, in its joined string form; unlike the base class, this
		// neither runs the validator nor writes the field.
		defaultValue = getValueAsString((T) parseValue(optionValue));
	}

	/** {@inheritDoc} */
	@Override
	public String retrieveValueAsString(CodeScopeName codeScopeName) {
		Object value = retrieveValue(codeScopeName);
		if (value == null) {
			return null;
		}

		return getValueAsString((T) value);
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultValueAsString() {
		// A default read from the bound field is a collection; render it as the values are rendered.
		if (getDefaultValue() instanceof Collection<?> collection) {
			return getValueAsString((T) collection);
		}
		return super.getDefaultValueAsString();
	}

	/** Helper method to get the value as a string */
	private String getValueAsString(T value) {
		// Elements are joined with "," using the escape character, so an element that itself
		// contains a comma can be split apart again.
		return StringUtils.concatWithEscapeCharacter(new ArrayList<>(value), ",");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			List<String> results = parseStringToListOfStrings(optionValue);
			return convertFromList(results);
		} catch (IllegalArgumentException e) {
			// Parsing errors are rethrown as configuration exceptions so that callers handle them
			// like any other invalid option value.
			throw new ProjectConfigurationException(e.getMessage(), e);
		}
	}

	/**
	 * Takes a value with possible line-breaks and parses it into a list. Comments (lines
	 * starting with {@link #COMMENT_PREFIX}) are ignored.
	 */
	public static List<String> parseStringToListOfStrings(String optionValue) {
		// Splits into lines first and drops comment lines as a whole, then expands each remaining
		// line into values.
		List<String> results = new ArrayList<>(StringUtils.splitWithEscapeCharacter(optionValue, "\\n"));
		results.removeIf(line -> line.trim().startsWith(COMMENT_PREFIX));
		results = CollectionUtils.parseMultiValueStringToList(results);
		// Only entries that begin with the prefix are dropped; an entry that contains "##" further
		// on is kept.
		results.removeIf(line -> line.startsWith(COMMENT_PREFIX));
		return results;
	}

	/** Converts the given list to an instance of the target collection */
	protected abstract T convertFromList(List<String> values);
}
