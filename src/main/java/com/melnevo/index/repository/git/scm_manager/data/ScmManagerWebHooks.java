/*
 * Jackson model of SCM-Manager web hook settings: a list of hooks, each with a URL pattern and an
 * HTTP method. Each hook also sends two fixed flags: it does not run on every commit, and it sends
 * commit data.
 */
package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class ScmManagerWebHooks {

	public static class WebHooks {

		@JsonProperty("webhooks")
		private WebHook[] webHooks;

		public List<WebHook> getWebHooks() {
			return Arrays.asList(webHooks);
		}

		/**
		 * Stores a copy of the list as an array, so later changes to the list do not reach this
		 * object.
		 */
		public void setWebHooks(List<WebHook> webHooks) {
			this.webHooks = webHooks.toArray(new WebHook[0]);
		}
	}

	public static class WebHook {

		@JsonProperty
		private final String urlPattern;

		@JsonProperty
		private final String method;

		@JsonProperty
		private final boolean executeOnEveryCommit;

		@JsonProperty
		private final boolean sendCommitData;

		/**
		 * Both flags are fixed here and serialized with the hook: executeOnEveryCommit is false
		 * and sendCommitData is true.
		 */
		@JsonCreator
		public WebHook(@JsonProperty String urlPattern, @JsonProperty String method) {
			this.urlPattern = urlPattern;
			this.method = method;
			this.executeOnEveryCommit = false;
			this.sendCommitData = true;
		}

		public String getUrlPattern() {
			return urlPattern;
		}

		public String getMethod() {
			return method;
		}
	}

}
