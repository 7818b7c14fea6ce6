/*
 * Jackson model of an SCM-Manager CI status entry: name, type, display name, status text and link
 * URL.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ScmManagerCiStatus {

	public static class CiStatus {

		/**
		 * Status strings for a passed or a failed check.
		 */
		public static final String SUCCESS = "SUCCESS";
		public static final String FAILURE = "FAILURE";

		@JsonProperty
		private final String name;

		@JsonProperty
		private final String type;

		@JsonProperty
		private final String displayName;

		@JsonProperty
		private final String status;

		@JsonProperty
		private final String url;

		/**
		 * The parameter order (url before status) differs from the field order, so callers must
		 * follow this signature and not the field list.
		 */
		@JsonCreator
		public CiStatus(String name, String type, String url, String status, String displayName) {
			this.name = name;
			this.type = type;
			this.url = url;
			this.status = status;
			this.displayName = displayName;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getStatus() {
			return status;
		}

		public String getUrl() {
			return url;
		}
	}
}
