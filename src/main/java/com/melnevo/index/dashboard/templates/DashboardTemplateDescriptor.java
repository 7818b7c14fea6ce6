package com.melnevo.index.dashboard.templates;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.dashboard.DashboardDescriptorBase;

/**
 * A dashboard template: a dashboard descriptor whose widgets may hold the placeholders {@code <PROJECT>},
 * {@code <PROJECT_NAME>} and {@code <PATH>}, from which users create dashboards. Stored in the
 * {@link DashboardTemplateIndex}.
 */
@IndexValueClass(containedInBackup = true)
public class DashboardTemplateDescriptor extends DashboardDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** The description of the template. */
	@JsonProperty
	public @Nullable String description;
}
