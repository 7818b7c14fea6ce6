/*
 * Supplies the shared state for the metric visibility options: one nullable, comma-separated
 * string of hidden metric names, which Jackson serializes. The class is abstract and carries no
 * @Option, so it is not an option itself; each subclass adds the @Option key and display name.
 */
package com.melnevo.ui.option;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Base class for metric visibility options.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class MetricVisibilityOptionBase implements IOption {

	private static final long serialVersionUID = 1L;

	/** The names of metrics that should not be shown. */
	@JsonProperty
	@OptionFieldDescription(name = "The names of the metrics to be hidden, separated by comma")
	public @Nullable String hiddenMetrics = null;

	/**
	 * Every subclass inherits this method, which accepts any value.
	 */
	@Override
	public String validate(IStorageInfo server, InstanceConfiguration instanceConfiguration) {
		return null;
	}

}
