package com.melnevo.service.audit.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The description of a project's software system for the benchmark: the same data as a {@link SystemDescription}
 * apart from the name and the language, which are taken from the project.
 */
@ExportToTypeScript
@Option(id = BenchmarkMetaDataOption.OPTION_ID,
		name = BenchmarkMetaDataOption.OPTION_NAME,
		type = EOptionType.PROJECT,
		category = EOptionCategory.OTHER)
@IndexValueClass(containedInBackup = true)
public class BenchmarkMetaDataOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The id of the option. */
	public static final String OPTION_ID = "benchmark.metadata";

	/** The name of the option. */
	public static final String OPTION_NAME = "Benchmark metadata";

	/** The company that owns or develops the system. */
	@JsonProperty
	@OptionFieldDescription(name = "Company", description = "The company that owns or develops the system.")
	public String company = "";

	/** The domain of the system. */
	@JsonProperty
	@OptionFieldDescription(name = "Domain", description = "The domain of the system, e.g. banking or automotive.")
	public String domain = "";

	/** The version of the system. */
	@JsonProperty
	@OptionFieldDescription(name = "Version", description = "The version of the system.")
	public String version = "";

	/** All values are free text, so the option is always valid. */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		return null;
	}
}
