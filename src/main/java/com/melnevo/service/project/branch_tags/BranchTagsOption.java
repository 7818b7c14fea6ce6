package com.melnevo.service.project.branch_tags;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;

/**
 * Tags for the branches of a project. Each line is {@code <branch name regex>: <tag>, <tag>, ...}; the tags apply to
 * all branches whose names match the regular expression.
 */
@Option(id = BranchTagsOption.OPTION_ID, name = "Branch Tags", type = EOptionType.PROJECT,
		category = EOptionCategory.OTHER)
public class BranchTagsOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "branch.tags";

	/** Separates the pattern from the tags in a line. */
	private static final String PATTERN_SEPARATOR = ":";

	/** The tag definitions, one per line. */
	@JsonProperty("branchTags")
	@MultilineOption
	@OptionFieldDescription(name = "Branch tags",
			description = "One line per tag definition: '<branch name regex>: <tag>, <tag>, ...'")
	public String branchTags = "";

	/** Returns the stored option of the project (or one without tags). */
	public static BranchTagsOption getBranchTagsOption(ProjectOptionIndex projectOptionIndex)
			throws StorageException {
		return ProjectOptionRegistry.getInstance().getOption("<p>", OPTION_ID, null, BranchTagsOption.class,
				projectOptionIndex);
	}

	/** Returns the supplier of the tags this option defines. */
	public BranchTagSupplier getBranchTagSupplier() {
		Map<Pattern, List<String>> tagsByPattern = new LinkedHashMap<>();
		for (String line : StringUtils.splitLinesAsList(branchTags)) {
			int separator = line.lastIndexOf(PATTERN_SEPARATOR);
			if (line.isBlank() || separator < 0) {
				continue;
			}
			List<String> tags = Arrays.stream(line.substring(separator + 1).split(",")).map(String::strip)
					.filter(tag -> !tag.isEmpty()).toList();
			tagsByPattern.put(Pattern.compile(line.substring(0, separator).strip()), tags);
		}
		return new BranchTagSupplier(tagsByPattern);
	}

	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		for (String line : StringUtils.splitLinesAsList(branchTags)) {
			if (line.isBlank()) {
				continue;
			}
			int separator = line.lastIndexOf(PATTERN_SEPARATOR);
			if (separator < 0) {
				return "Missing '" + PATTERN_SEPARATOR + "' between branch pattern and tags in line: " + line;
			}
			try {
				Pattern.compile(line.substring(0, separator).strip());
			} catch (PatternSyntaxException e) {
				return "Invalid branch pattern in line '" + line + "': " + e.getDescription();
			}
		}
		return null;
	}
}
