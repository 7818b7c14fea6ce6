/*
 * Jackson model of an SCM-Manager changeset list, used to collect the branch names that the
 * changesets belong to.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ScmChangeSets {

	public static class ChangeSets {

		@JsonProperty("changesets")
		private ChangeSet[] changeSets;

		/**
		 * Flattens the branches of all changesets and drops repeats while keeping first-seen
		 * order; for example [[main, dev], [dev]] gives [main, dev].
		 */
		public List<String> getBranches() {
			return Arrays.stream(changeSets).flatMap(cs -> cs.getBranches().stream()).distinct()
					.collect(Collectors.toList());
		}
	}

	private static class ChangeSet {

		@JsonProperty
		private String[] branches;

		public List<String> getBranches() {
			return Arrays.asList(branches);
		}
	}
}
