package com.melnevo.core.option;

import com.google.common.base.Suppliers;
import com.melnevo.commons.annotation.ClassIndexUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.option.OptionDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Registry of the options of one {@link EOptionType}. It knows the option classes by option name and reads and writes
 * options in an {@link OptionIndexBase}. Options are stored per category (e.g. "server", a user name or "&lt;p&gt;"
 * for the current project). A multi option has several entries, each with its own selector; the id of an entry is
 * "name/selector". An option that is not stored reads as a new instance of its class, i.e. with default values; a multi
 * option without stored entries reads as its default entry ({@link Option#defaultMultiEntryName()}), if it names one.
 */
public abstract class OptionRegistryBase {

	/** Separates the option name and the selector in the id of an entry of a multi option. */
	private static final String SELECTOR_SEPARATOR = "/";

	/** Separates the category and the option id in the keys of the option index. */
	private static final String CATEGORY_SEPARATOR = ":";

	/** The registered options by name, in order of registration. */
	private final Map<String, RegisteredOption> registeredOptions = new LinkedHashMap<>();

	/** Constructor; registers all classes annotated with {@link Option} of the given type. */
	@SuppressWarnings("unchecked")
	protected OptionRegistryBase(EOptionType type) {
		for (Class<?> optionClass : ClassIndexUtils.getAnnotated(Option.class)) {
			Option option = optionClass.getAnnotation(Option.class);
			if (option.type() != type || !IOption.class.isAssignableFrom(optionClass)) {
				continue;
			}
			EFeatureToggle toggle = option.visibilityFeatureToggle();
			boolean hidden = option.hidden() || (toggle != EFeatureToggle.NONE && !toggle.isEnabled());
			registerOptionDescriptor(option.id(), option.name(), (Class<? extends IOption>) optionClass,
					option.multiOption(), hidden);
		}
	}

	/**
	 * Registers an option class under the given name. The descriptor (with the checks of the option class) is built
	 * when it is first asked for.
	 */
	public synchronized void registerOptionDescriptor(String name, String description,
			Class<? extends IOption> optionClass, boolean multiple, boolean hidden) {
		registeredOptions.put(name, new RegisteredOption(optionClass, multiple,
				Suppliers.memoize(() -> new OptionDescriptor(name, description, optionClass, multiple, hidden))));
	}

	/** Returns the descriptor of the option with the given name, or {@code null} if no such option is registered. */
	public synchronized @Nullable OptionDescriptor getOptionDescriptor(String name) {
		RegisteredOption registeredOption = registeredOptions.get(name);
		if (registeredOption == null) {
			return null;
		}
		return registeredOption.descriptor().get();
	}

	/** Returns the descriptors of all registered options. */
	public synchronized List<OptionDescriptor> getOptionDescriptors() {
		List<OptionDescriptor> descriptors = new ArrayList<>();
		registeredOptions.values().forEach(registeredOption -> descriptors.add(registeredOption.descriptor().get()));
		return descriptors;
	}

	/**
	 * Returns the option of the given category, name and selector ({@code null} for a single option). If it is not
	 * stored, a new instance of the option class is returned.
	 */
	public <T extends IOption> T getOption(String category, String name, @Nullable String selector,
			Class<T> optionClass, OptionIndexBase index) throws StorageException {
		IOption option = index.getOption(buildKey(category, name, selector));
		if (option == null) {
			return createDefaultOption(optionClass);
		}
		return optionClass.cast(option);
	}

	/**
	 * Returns all registered options of the given category by option id: stored values or defaults of single options
	 * and all stored entries of multi options, or their default entry if none is stored.
	 */
	public Map<String, IOption> getOptions(String category, OptionIndexBase index) throws StorageException {
		Map<String, RegisteredOption> options;
		synchronized (this) {
			options = new LinkedHashMap<>(registeredOptions);
		}
		Map<String, IOption> result = new LinkedHashMap<>();
		for (Map.Entry<String, RegisteredOption> entry : options.entrySet()) {
			String name = entry.getKey();
			if (entry.getValue().multiple()) {
				Map<String, IOption> entries = getMultiOptionEntries(category, name, index);
				Option option = entry.getValue().optionClass().getAnnotation(Option.class);
				if (entries.isEmpty() && option != null && !option.defaultMultiEntryName().isEmpty()) {
					entries = getDefaultEntry(category, name, option.defaultMultiEntryName(),
							entry.getValue().optionClass(), index);
				}
				result.putAll(entries);
			} else {
				result.put(name, getOption(category, name, null, entry.getValue().optionClass(), index));
			}
		}
		return result;
	}

	/** Stores the option under the given category, name and selector ({@code null} for a single option). */
	public void putOption(String category, String name, @Nullable String selector, IOption option,
			OptionIndexBase index) throws StorageException {
		index.setOption(buildKey(category, name, selector), option);
	}

	/** Returns all stored entries of the multi option with the given name, by option id ("name/selector"). */
	protected static Map<String, IOption> getMultiOptionEntries(String category, String name, OptionIndexBase index)
			throws StorageException {
		String categoryPrefix = category + CATEGORY_SEPARATOR;
		Map<String, IOption> result = new LinkedHashMap<>();
		index.getOptionsStartingWith(categoryPrefix + name + SELECTOR_SEPARATOR)
				.forEach((key, option) -> result.put(key.substring(categoryPrefix.length()), option));
		return result;
	}

	/**
	 * Returns the default entry of the multi option with the given name, under the given selector, unless an entry is
	 * stored meanwhile (then the stored entries). The default entry is stored when first read, so that it keeps what
	 * it takes on creation, e.g. the id of a portfolio entry.
	 */
	private synchronized Map<String, IOption> getDefaultEntry(String category, String name, String selector,
			Class<? extends IOption> optionClass, OptionIndexBase index) throws StorageException {
		Map<String, IOption> entries = getMultiOptionEntries(category, name, index);
		if (entries.isEmpty()) {
			IOption option = createDefaultOption(optionClass);
			option.integrateExistingOption(null);
			putOption(category, name, selector, option, index);
			entries.put(buildMultiOptionId(name, selector), option);
		}
		return entries;
	}

	/** Returns whether an option is stored under the given category, name and selector. */
	public static boolean containsOptionValue(String category, String name, @Nullable String selector,
			OptionIndexBase index) throws StorageException {
		return index.getOption(buildKey(category, name, selector)) != null;
	}

	/** Removes the option stored under the given category, name and selector. */
	public static void removeOption(String category, String name, @Nullable String selector, OptionIndexBase index)
			throws StorageException {
		index.removeOption(buildKey(category, name, selector));
	}

	/** Splits an option id into the option name and the selector ({@code null} if the id has none). */
	public static Pair<String, @Nullable String> extractOptionNameAndSelector(String optionId) {
		int separatorIndex = optionId.indexOf(SELECTOR_SEPARATOR);
		if (separatorIndex < 0) {
			return new Pair<>(optionId, null);
		}
		return new Pair<>(optionId.substring(0, separatorIndex), optionId.substring(separatorIndex + 1));
	}

	/** Returns the id of the entry of a multi option with the given selector. */
	public static String buildMultiOptionId(String name, String selector) {
		return name + SELECTOR_SEPARATOR + selector;
	}

	/** Returns the key of an option in the option index. */
	private static String buildKey(String category, String name, @Nullable String selector) {
		String optionId = name;
		if (selector != null) {
			optionId = buildMultiOptionId(name, selector);
		}
		return category + CATEGORY_SEPARATOR + optionId;
	}

	/** Creates an option with default values. */
	private static <T extends IOption> T createDefaultOption(Class<T> optionClass) {
		try {
			return optionClass.getConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException
				| NoSuchMethodException e) {
			throw new IllegalStateException("Option class needs a public parameterless constructor: " + optionClass,
					e);
		}
	}

	/** An option registered under a name. */
	private record RegisteredOption(Class<? extends IOption> optionClass, boolean multiple,
			Supplier<OptionDescriptor> descriptor) {
	}
}
