package com.melnevo.index.findings.bandit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.melnevo.core.utils.YamlUtils;
import com.melnevo.index.findings.YamlLinterConfigurationFileGenerator;

/**
 * Generates the Bandit configuration ("bandit.yml"): the enabled tests and the options of the plugins, e.g.
 *
 * <pre>
 * tests: [B101, B108]
 * B108:
 *   tmp_dirs: [/tmp, /var/tmp]
 * </pre>
 */
class BanditConfigurationFileGenerator {

	private final List<String> enabledChecks;

	private final Map<String, Map<String, Object>> optionsByCheck;

	/**
	 * @param enabledChecks
	 *            the enabled tests without "bandit." prefix.
	 * @param checkOptions
	 *            the names of the options ({@code check#option}), parallel to values and types.
	 */
	BanditConfigurationFileGenerator(List<String> enabledChecks, List<String> checkOptions,
			List<String> checkOptionValues, List<String> checkOptionTypes) {
		this.enabledChecks = enabledChecks;
		this.optionsByCheck = YamlLinterConfigurationFileGenerator.groupOptionsByCheck(checkOptions,
				checkOptionValues, checkOptionTypes);
	}

	/** Returns the YAML configuration. */
	String generateConfiguration() {
		Map<String, Object> root = new LinkedHashMap<>();
		root.put("tests", new ArrayList<>(enabledChecks));
		optionsByCheck.forEach((check, options) -> {
			if (enabledChecks.contains(check)) {
				root.put(check, options);
			}
		});
		return YamlUtils.write(root);
	}
}
