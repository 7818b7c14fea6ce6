package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class ScmManagerRepository {

	@JsonProperty("_links")
	private @Nullable Links links;

	/**
	 * Returns the HTTP clone URI of this repository.
	 */
	public Optional<URI> getCloneUri() {
		// A repository without "_links" has no clone URI.
		if (links == null) {
			return Optional.empty();
		}
		return links.getHttpCloneUri();
	}

	private static class Links {

		@JsonProperty("protocol")
		private Protocol[] protocols;

		/**
		 * Returns the first HTTP clone URI contained in the protocol list, if any.
		 */
		private Optional<URI> getHttpCloneUri() {
			// Matches both "http" and "https" names; the first one in server order wins, and a
			// null protocol list throws.
			return Arrays.stream(protocols)
					.filter(p -> p.getName().startsWith("http"))
					.findFirst()
					.map(Protocol::getHref);
		}
	}

	private static class Protocol {

		@JsonProperty
		private String name;

		@JsonProperty
		private URI href;

		private String getName() {
			return name;
		}

		private URI getHref() {
			return href;
		}
	}

}
