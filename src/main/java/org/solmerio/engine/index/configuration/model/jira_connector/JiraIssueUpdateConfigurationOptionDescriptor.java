/*
 * Turns a JSON option string into a JiraIssueUpdateConfiguration through JsonUtils, so the option
 * holds its destinations and categories as one structured value.
 */
package org.solmerio.engine.index.configuration.model.jira_connector;

import java.lang.reflect.Field;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

public class JiraIssueUpdateConfigurationOptionDescriptor extends ConfigOptionDescriptorBase {

	private static final long serialVersionUID = 1L;

	/** Constructor */
	public JiraIssueUpdateConfigurationOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			return JsonUtils.deserializeFromJson(optionValue, JiraIssueUpdateConfiguration.class);
		} catch (SolmeRioException ex) {
			// Wrapping the SolmeRioException keeps parseValue within its declared
			// ProjectConfigurationException, so malformed JSON surfaces as a configuration error
			// with the original cause attached.
			throw new ProjectConfigurationException("Unable to parse Jira tracker connector configuration.", ex);
		}
	}

}
