package eu.galriro.check.framework.core.registry;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;

import org.solmerio.lib.commons.resources.Resource;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.QualityModel;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;

/**
 * Finds the check mapping (names, category, group, default enablement) of a check class. Internal checks (those
 * under {@value #INTERNAL_CHECKS_PACKAGE}) may have an entry in the {@value #CHECK_MAPPINGS_FILE} next to this
 * class; otherwise the mapping is built from the {@link Check} annotation.
 */
public final class CheckMappingUtils {

	/** The package of the checks shipped with the program. */
	private static final String INTERNAL_CHECKS_PACKAGE = "eu.galriro.check.";

	/** The resource with the mappings of the internal checks. */
	private static final String CHECK_MAPPINGS_FILE = "check-mappings.tsv";

	private static Map<String, CheckMapping> internalMappings;

	private CheckMappingUtils() {
		// utility class
	}

	/** Returns whether the check is an internal one, whose mapping and description are looked up by its id. */
	public static boolean checkShouldHaveEntryInCheckMappings(Class<?> checkClass) {
		return checkClass.getName().startsWith(INTERNAL_CHECKS_PACKAGE);
	}

	/** Returns the mapping of the check class, with the targets of its annotation. */
	public static CheckMapping loadRuleEnablementForClass(Class<?> checkClass, Check annotation) {
		EnumSet<ECheckTarget> targets = EnumSet.noneOf(ECheckTarget.class);
		targets.addAll(java.util.List.of(annotation.target()));
		String id = annotation.id().isEmpty() ? annotation.name() : annotation.id();
		if (id.isEmpty()) {
			id = checkClass.getSimpleName();
		}
		CheckMapping mapping = checkShouldHaveEntryInCheckMappings(checkClass) ? getInternalMappings().get(id) : null;
		if (mapping != null) {
			return new CheckMapping(mapping.checkId, mapping.getReadableCheckName(), mapping.category, mapping.group,
					mapping.defaultEnablement, mapping.comments, mapping.upstreamURL,
					mapping.autoAllowed, targets, mapping.toggleId);
		}
		String name = annotation.name().isEmpty() ? id : annotation.name();
		String group = annotation.groupName().isEmpty() ? defaultGroupOf(annotation.categoryName()) : annotation.groupName();
		return new CheckMapping(id, name, annotation.categoryName(), group, annotation.defaultEnablement(), "", "",
				false, targets, null);
	}

	/**
	 * Returns the group of a check that names neither group nor mapping: the first group of the quality model in the
	 * check's category, or the category's name if the model has none there.
	 */
	private static String defaultGroupOf(String categoryName) {
		return Arrays.stream(QualityModel.EGroup.values())
				.filter(group -> group.getCategory().filter(category -> category.getName().equals(categoryName))
						.isPresent())
				.findFirst().map(QualityModel.EGroup::getName).orElse(categoryName);
	}

	private static synchronized Map<String, CheckMapping> getInternalMappings() {
		if (internalMappings == null) {
			internalMappings = Resource.exists(CheckMappingUtils.class, CHECK_MAPPINGS_FILE)
					? CheckMappingAndCheckOptionTSVUtils
							.readCheckMappingsFromTsv(Resource.of(CheckMappingUtils.class, CHECK_MAPPINGS_FILE))
					: Map.of();
		}
		return internalMappings;
	}
}
