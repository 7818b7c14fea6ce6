/*
 * Splits one multi-value option into two. Each entry of the old value is sorted into literals or
 * variables by its first character, and the two groups are written back as separate escaped
 * multi-value strings.
 */
package com.melnevo.migration.impl.analysis_profile.v184;

import com.melnevo.migration.analysis_profile.finding.ConfigurationOptionMigrationBase;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

import tools.jackson.databind.node.JsonNodeFactory;
import tools.jackson.databind.node.ObjectNode;

public class V184MagicNumberUsageOptions extends ConfigurationOptionMigrationBase {

	/** Values starting with a digit, backtick, quote or pipe are treated as literals. */
	private static final Pattern LITERAL_START = Pattern.compile("^[0-9`'|]");

	public V184MagicNumberUsageOptions() {
		super("Ignored operands", "Bad Practice");
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		// The old value must be read before removeOption runs below, or it would be lost.
		String previousValue = options.get(oldOptionName).asString();
		// partitioningBy always yields both keys, so get(true) and get(false) below return lists
		// even when one side is empty. For example, "42", "'abc'" and "lv_max" give literals "42"
		// and "'abc'" and variables "lv_max".
		Map<Boolean, List<String>> partitions = CollectionUtils.parseMultiValueStringToList(previousValue, true).stream()
				.collect(Collectors.partitioningBy(V184MagicNumberUsageOptions::isLiteral));

		removeOption(oldOptionName);
		JsonNodeFactory factory = JsonNodeFactory.instance;
		options.set("Allowed literals", factory.textNode(
				StringUtils.concatWithEscapeCharacter(partitions.get(true), CollectionUtils.MULTI_VALUE_DELIMITER)));
		options.set("Allowed variables", factory.textNode(
				StringUtils.concatWithEscapeCharacter(partitions.get(false), CollectionUtils.MULTI_VALUE_DELIMITER)));
	}

	private static boolean isLiteral(String value) {
		// find with the ^ anchor tests only the first character, and an empty entry does not
		// match, so it counts as a variable.
		return LITERAL_START.matcher(value).find();
	}
}
