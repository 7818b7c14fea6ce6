/*
 * Turns an annotated check class into a CheckInfo for the registry, or null when the class lacks
 * the Check annotation or its mapping is ignored. The steps run in a fixed order: validate
 * parameters against languages, load the mapping, resolve the Markdown or annotation description,
 * then build a throwaway instance to read option defaults. Options come from annotated fields and
 * from the instance's additional options, and are merged into one name-keyed map that rejects
 * duplicates. loadFromClass is the only entry point and wraps every failure in a CheckException.
 */
package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.option.FieldAnnotationBasedCheckOption;
import eu.galriro.check.framework.core.option.ICheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;
import eu.galriro.check.util.clang.ClangUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Class responsible for loading checks into the registry.
 */
public class CheckLoader {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Class of the check to be loaded. */
	private final Class<?> checkClass;

	private CheckLoader(Class<?> checkClass) {
		CCSMAssert.isNotNull(checkClass);
		this.checkClass = checkClass;
	}

	/**
	 * Returns null in two cases: no Check annotation, or a mapping whose default enablement is
	 * null.
	 */
	private @Nullable CheckInfo load() throws CheckException {

		Check checkAnnotation = checkClass.getAnnotation(Check.class);
		if (checkAnnotation == null) {
			return null;
		}
		// Validation happens before the mapping or instance is touched, so an unsupported
		// combination fails without creating the check.
		if (!languagesSupportParameters(checkAnnotation.languages(), checkAnnotation.parameters())) {
			throw new CheckException("Unsupported parameters!");
		}

		CheckMapping ruleEnablementItem = CheckMappingUtils.loadRuleEnablementForClass(checkClass, checkAnnotation);
		if (ruleEnablementItem.isIgnored()) {
			return null;
		}

		String checkDescription = loadCheckDescription(checkClass, checkAnnotation);

		// The instance exists only so loadOptions can read field defaults and additional options;
		// option loading cannot run before it exists.
		CheckImplementationBase dummyInstance = CheckImplementationBase.createInstance(checkClass);
		return new CheckInfo(
				checkClass,
				ruleEnablementItem,
				checkDescription,
				checkAnnotation.languages(),
				checkAnnotation.parameters(),
				checkAnnotation.target(),
				checkAnnotation.phases(),
				loadOptions(ruleEnablementItem, dummyInstance)
		);
	}

	/**
	 * @return true if all passed {@link ECheckParameter}s are available for all passed {@link ELanguage}s.
	 */
	private static boolean languagesSupportParameters(ELanguage[] languages, ECheckParameter[] parameters) {
		// An empty parameter array passes. CLANG needs just one clang-enabled language, while
		// every other parameter must hold for each language; e.g. languages {A, B} with only A
		// clang-enabled pass CLANG, but fail TYPE_RESOLUTION if B has no type tracker.
		for (ECheckParameter parameter : parameters) {
			if (parameter == ECheckParameter.CLANG) {
				// An empty language array makes this intersection empty, so CLANG then fails.
				if (CollectionUtils.intersectionSet(ClangUtils.CLANG_ENABLED_LANGUAGES, Arrays.asList(languages))
						.isEmpty()) {
					return false;
				}
			} else {
				for (ELanguage language : languages) {
					if (!languageSupportParameter(language, parameter)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * @return true if a single {@link ECheckParameter} supports a single {@link ELanguage}.
	 */
	private static boolean languageSupportParameter(ELanguage language, ECheckParameter parameter) {
		if (parameter == ECheckParameter.ABSTRACT_SYNTAX_TREE) {
			return ShallowParserFactory.supportsLanguage(language);
		} else if (parameter == ECheckParameter.TYPE_RESOLUTION) {
			return TypeTrackerFactory.supportsLanguage(language);
		} else if (parameter == ECheckParameter.PREPROCESSOR_EXPANSIONS) {
			return ELanguage.LANGUAGES_WITH_PREPROCESSOR_EXPANSIONS.contains(language);
		}
		// Any parameter other than the three above, or CLANG reaching here, counts as unsupported.
		return false;
	}

	/**
	 * Utility function to load field-based and function-based ICheckOptions.
	 *
	 * @return a sequenced map of check options in declaration order.
	 */
	private static SequencedMap<String, ICheckOption<?>> loadOptions(CheckMapping checkMapping,
			CheckImplementationBase dummyInstance) throws CheckException {
		// Field options are added before additional options, so map order follows that sequence.
		List<ICheckOption<?>> options = new ArrayList<>();
		options.addAll(getFieldBasedOptions(dummyInstance));
		options.addAll(getAdditionalOptions(checkMapping, dummyInstance));

		// Verify that no duplicated options are defined.
		LinkedHashMap<String, ICheckOption<?>> result = new LinkedHashMap<>();
		for (ICheckOption<?> option : options) {
			// A repeated name across both sources fails; e.g. a field option "depth" and an
			// additional option "depth" throw here rather than one silently replacing the other.
			if (result.put(option.getName(), option) != null) {
				throw new CheckException(
						"Check " + dummyInstance.getClass().getName() + " has duplicated option: " + option.getName());
			}
		}
		return result;
	}

	private static List<ICheckOption<?>> getFieldBasedOptions(CheckImplementationBase dummyInstance)
			throws CheckException {
		List<ICheckOption<?>> options = new ArrayList<>();
		for (Field attribute : ReflectionUtils.getAllFields(dummyInstance.getClass())) {
			ICheckOption<?> option = getOptionFromField(attribute, dummyInstance);
			if (option != null) {
				options.add(option);
			}
		}
		return options;
	}

	private static List<ICheckOption<?>> getAdditionalOptions(CheckMapping checkMapping,
			CheckImplementationBase dummyInstance) {
		// Additional options are keyed by the mapping's readable name, not the annotation name.
		return dummyInstance.getAdditionalOptions(checkMapping.getReadableCheckName());
	}

	private static String loadCheckDescription(Class<?> checkClass, Check checkAnnotation) {
		boolean isInternalCheck = CheckMappingUtils.checkShouldHaveEntryInCheckMappings(checkClass);
		// Internal checks name their file after the annotation id, others after the annotation
		// name; either is passed through toValidFileName and given ".md".
		String filename = getCheckDescriptionFilename(checkAnnotation, isInternalCheck);
		return loadCheckDescription(checkClass, checkAnnotation, filename, isInternalCheck);
	}

	private static String getCheckDescriptionFilename(Check checkAnnotation, boolean isInternalCheck) {
		String filename;
		if (isInternalCheck) {
			filename = FileSystemUtils.toValidFileName(checkAnnotation.id());
		} else {
			filename = FileSystemUtils.toValidFileName(checkAnnotation.name());
		}
		filename += ".md";
		return filename;
	}

	private static String loadCheckDescription(Class<?> checkClass, Check checkAnnotation, String fileName,
			boolean isInternalCheck) {
		// The lookup is cached per class and file name and tries the description root before its
		// "sonarlint/" subdirectory.
		String descriptionFromFile = CheckDescriptionLoader.getCheckDescription(checkClass, fileName).orElse(null);
		String descriptionFromAnnotation = checkAnnotation.description();

		// A non-empty file always wins; the annotation text is only the fallback.
		if (!StringUtils.isEmpty(descriptionFromFile)) {
			if (!StringUtils.isEmpty(descriptionFromAnnotation)) {
				// If both were defined, the description from the file is used.
				LOGGER.warn(
						"Check has both a description in the annotation and in the Markdown file " + fileName + ". "
								+ "The description from the annotation will be overwritten, "
								+ "so you may want to remove it.");
			}
			return descriptionFromFile;
		} else {
			if (isInternalCheck) {
				LOGGER.warn("Internal checks should have their descriptions in separate Markdown files. "
						+ "No description file found with the name " + fileName + ".");
			}
			// This may be empty when neither source supplies text; internal checks also log a
			// warning in that case.
			return descriptionFromAnnotation;
		}
	}

	private static ICheckOption<?> getOptionFromField(Field field, CheckImplementationBase dummyInstance)
			throws CheckException {
		// Access is opened before the annotation test, so it applies to every field scanned,
		// including private ones.
		field.setAccessible(true);
		CheckOption annotation = field.getAnnotation(CheckOption.class);
		if (annotation == null) {
			return null;
		}

		try {
			// The default is whatever the dummy instance holds after construction, so options must
			// be initialised in the declaration or constructor.
			Object defaultValue = field.get(dummyInstance);
			if (defaultValue == null) {
				throw new CheckException(
						"Check " + dummyInstance.getClass().getName() + " must have default values for options.");
			}

			Class<?> type = field.getType();
			// Primitive field types are replaced through resolvePrimitiveClass before the option
			// is built.
			if (type.isPrimitive()) {
				type = ReflectionUtils.resolvePrimitiveClass(type);
			}
			FieldAnnotationBasedCheckOption<?> option = new FieldAnnotationBasedCheckOption<>(annotation, field,
					defaultValue, type);
			return option;
		} catch (IllegalAccessException e) {
			CCSMAssert.fail("Could not access default value: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Load a {@link CheckInfo} instance from the given check class. Returns null if the class is not annotated with
	 * {@link Check} or the check is ignored.
	 *
	 * @throws CheckException
	 * 		if the check class could not be loaded.
	 */
	public static @Nullable CheckInfo loadFromClass(Class<?> checkClass) throws CheckException {
		try {
			// A fresh loader per call keeps the check class in an instance field, so loads do not
			// share state.
			return new CheckLoader(checkClass).load();
		} catch (Exception e) {
			// Every failure, including a CheckException thrown during loading, is wrapped again
			// with the simple class name.
			throw new CheckException("Could not load check class: " + checkClass.getSimpleName(), e);
		}
	}
}
