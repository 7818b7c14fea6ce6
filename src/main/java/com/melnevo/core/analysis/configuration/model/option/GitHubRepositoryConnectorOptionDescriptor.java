/*
 * Parses the text of a GitHub server option into a GitHubRepositoryConnectorUrl, throwing a
 * ProjectConfigurationException when ServiceUtils.isValidServerAddress rejects the trimmed text.
 */
package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;
import java.lang.reflect.Field;

import com.melnevo.commons.service.ServiceUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/** Descriptor of options holding a {@link GitHubRepositoryConnectorUrl}. */
public class GitHubRepositoryConnectorOptionDescriptor extends ConfigOptionDescriptorBase {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Constructor for an option field. */
	public GitHubRepositoryConnectorOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		// Trimming first means surrounding whitespace neither fails the check nor ends up in the
		// stored URL; the error message still quotes the untrimmed input.
		String url = optionValue.trim();
		if (!ServiceUtils.isValidServerAddress(url)) {
			throw new ProjectConfigurationException("Invalid GitHub server URL: " + optionValue);
		}
		return new GitHubRepositoryConnectorUrl(url);
	}
}
