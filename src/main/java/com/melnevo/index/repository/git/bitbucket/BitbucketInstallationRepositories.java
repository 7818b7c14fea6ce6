package com.melnevo.index.repository.git.bitbucket;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * This is a simplified representation of the result of a call to
 * https://api.bitbucket.org/2.0/installation/repositories. Result of the call looks like this:
 *
 * <pre>
 * {
 *   "values": [
 *     {
 *       "links": {
 *         "clone": [
 *           {
 *             "href": "ssh://git@bitbucket.org/my-project/my-repo.git",
 *             "name": "ssh"
 *           },
 *           {
 *             "href": "https://bitbucket.org/my-project/my-repo.git",
 *             "name": "https"
 *           }
 *         ]
 *       },
 *       "slug": "my-repo",
 *       "project": {
 *         "key": "myproject"
 *       }
 *     }
 *   ]
 * }
 * </pre>
 */
public class BitbucketInstallationRepositories {

	/** The result of a call to https://api.bitbucket.org/2.0/installation/repositories */
	public static class InstallationRepositories {
		@JsonProperty
		private InstallationRepository[] values;

		/**
		 * Returns the first repository whose {@link InstallationRepository#getSlug()} equals the given name.
		 */
		public Optional<InstallationRepository> getRepositoryByName(String name) {
			// The name must match the slug exactly and case-sensitively, and the first match wins.
			// Throws a NullPointerException if values was missing from the response.
			return Arrays.stream(values).filter(repo -> name.equals(repo.slug)).findFirst();
		}
	}

	/**
	 * Single repository in the result of a call to
	 * https://api.bitbucket.org/2.0/installation/repositories
	 */
	@IndexValueClass
	public static class InstallationRepository implements Serializable {

		/**
		 * These classes are Serializable and marked as index values, so changing their fields
		 * affects data that has already been stored.
		 */
		@Serial
		private static final long serialVersionUID = 1L;

		/**
		 * The repo name without the Bitbucket namespace
		 */
		@JsonProperty
		private String slug;

		/**
		 * The URLs to clone this repository. May be unset.
		 */
		@JsonProperty
		private @Nullable CloneLinks links;

		/**
		 * The project, i.e. namespace this repository is in
		 */
		@JsonProperty
		private Project project;

		@JsonCreator
		public InstallationRepository(@JsonProperty String slug, @JsonProperty @Nullable CloneLinks links,
				@JsonProperty Project project) {
			this.slug = slug;
			this.links = links;
			this.project = project;
		}

		/**
		 * See {@link CloneLinks#getHttpCloneUrl()}.
		 */
		public Optional<String> getHttpCloneUrl() {
			// Links may be unset, which gives an empty result instead of an exception.
			if (links == null) {
				return Optional.empty();
			}
			return links.getHttpCloneUrl();
		}

		/**
		 * See {@link Project#key}.
		 */
		public String getProjectKey() {
			// Throws a NullPointerException when the project is missing.
			return project.getKey();
		}

		/**
		 * The repo name without the project namespace.
		 */
		public String getSlug() {
			return slug;
		}

		@Override
		public boolean equals(Object o) {
			return this == o || o instanceof InstallationRepository that && Objects.equals(slug, that.slug)
					&& Objects.equals(links, that.links) && Objects.equals(project, that.project);
		}

		@Override
		public int hashCode() {
			return Objects.hash(slug, links, project);
		}

	}

	/**
	 * The possible links that can be used to clone this repository.
	 */
	@IndexValueClass
	public static class CloneLinks implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/**
		 * All URLs that can be used to clone this repository with all possible protocols.
		 */
		@JsonProperty
		private CloneUrl[] clone;

		/**
		 * Returns the first clone URL whose name starts with "http", if available.
		 */
		public Optional<String> getHttpCloneUrl() {
			// Takes the first entry whose name starts with "http", which covers both "http" and
			// "https" in array order. Throws a NullPointerException if clone or any entry's name
			// is null.
			return Arrays.stream(clone).filter(cloneUrl -> cloneUrl.getCloneName().startsWith("http")).findFirst()
					.map(CloneUrl::getCloneHref);
		}

		@Override
		public boolean equals(Object o) {
			return this == o || o instanceof CloneLinks that && Arrays.equals(clone, that.clone);
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(clone);
		}

	}

	/**
	 * An individual clone URL.
	 */
	@IndexValueClass
	public static class CloneUrl implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/**
		 * The name of this URL, e.g. "ssh" or "https".
		 */
		@JsonProperty
		private String name;

		/**
		 * The actual clone URL
		 */
		@JsonProperty
		private String href;

		String getCloneHref() {
			return href;
		}

		String getCloneName() {
			return name;
		}

		@Override
		public boolean equals(Object o) {
			return this == o || o instanceof CloneUrl that && Objects.equals(name, that.name)
					&& Objects.equals(href, that.href);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, href);
		}

	}

	/**
	 * The repository namespace.
	 */
	@IndexValueClass
	public static class Project implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/**
		 * The key is the first namespace part, e.g. in "my-project/my-repo" the key is "my-project".
		 */
		@JsonProperty
		private String key;

		/**
		 * Jackson uses this constructor, so the key is fixed when the object is deserialized.
		 */
		@JsonCreator
		public Project(@JsonProperty String key) {
			this.key = key;
		}

		String getKey() {
			return key;
		}

		@Override
		public boolean equals(Object o) {
			return this == o || o instanceof Project that && Objects.equals(key, that.key);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(key);
		}
	}
}
