package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Configures the usage of blacklisting features. */
@ExportToTypeScript
@Option(id = BlacklistingOption.OPTION_ID, name = BlacklistingOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SERVER, orderingHint = 600)
@IndexValueClass(containedInBackup = true)
public class BlacklistingOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The ID. */
	public static final String OPTION_ID = "ts.blacklisting-option";

	/** The name. */
	public static final String OPTION_NAME = "Finding exclusion (False Positives and Tolerated Findings)";

	/** Whether a rationale should be enforced for exclusions. */
	@JsonProperty("disableEmptyRationale")
	@OptionFieldDescription(name = "Require a rationale for approving/rejecting excluded findings or ignored violations")
	public boolean disableEmptyRationale = false;

	/** Whether marking findings as false positive is disabled. */
	@JsonProperty("disableFalsePositives")
	@OptionFieldDescription(name = "Disable marking findings as false positives")
	public boolean disableFalsePositives = false;

	/** Whether toleration of findings is disabled. */
	@JsonProperty("disableTolerations")
	@OptionFieldDescription(name = "Disable toleration of findings")
	public boolean disableTolerations = false;

	/**
	 * Returns whether toleration is disabled for findings of the quality indicator (finding category). The option
	 * holds one setting for all indicators.
	 */
	public boolean isTolerationDisabledForQualityIndicator(String qualityIndicator) {
		return disableTolerations;
	}

	/**
	 * Returns whether marking as false positive is disabled for findings of the quality indicator (finding
	 * category). The option holds one setting for all indicators.
	 */
	public boolean isFalsePositiveDisabledForQualityIndicator(String qualityIndicator) {
		return disableFalsePositives;
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Null means every combination of the three flags is accepted.
		return null;
	}

	/**
	 * Callers always get a non-null option: if none is stored, a fresh instance with all three
	 * flags false is returned.
	 */
	public static BlacklistingOption getBlacklistingOption(ServerOptionIndex serverOptionIndex) throws StorageException {
		BlacklistingOption result = ServerOptionRegistry.getInstance().getServerOption(OPTION_ID,
				BlacklistingOption.class, serverOptionIndex);
		// A missing stored option falls back to defaults, leaving false positives, tolerations and
		// empty rationales allowed.
		if (result == null) {
			return new BlacklistingOption();
		}
		return result;
	}
}
