package com.melnevo.core.analysis.configuration.model.option;

import java.io.Serial;
import java.io.Serializable;

/**
 * The URL of the GitHub server (github.com or a GitHub Enterprise instance) a connector uses.
 *
 * @param url the URL
 */
public record GitHubRepositoryConnectorUrl(String url) implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return url;
	}
}
