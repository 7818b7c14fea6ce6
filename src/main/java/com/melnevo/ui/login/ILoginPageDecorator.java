package com.melnevo.ui.login;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/**
 * Interface for the login page decoration provider.
 * This is supposed to be special beans that can choose to add a decoration (text, link) to the login page.
 */
public interface ILoginPageDecorator {

	/**
	 * @return A login page decoration data object or null if no decoration is supposed to be done.
	 */
	LoginPageDecoration provideDecoration(GlobalStorageSystem globalStorageSystemImpl);

	/**
	 * Data object for the login page decoration.
	 */
	class LoginPageDecoration {

		/**
		 * The fields are final and have no getters; the JSON names here are the only way their
		 * values reach the client.
		 */
		@JsonProperty("leadText")
		private final String leadText;

		@JsonProperty("linkText")
		private final String linkText;

		@JsonProperty("linkUrl")
		private final String linkUrl;

		/** Ctor. */
		public LoginPageDecoration(String leadText, String linkText, String linkUrl) {
			// Any argument may be null; nothing is checked here, so the serialized object then
			// carries a null for that field.
			this.leadText = leadText;
			this.linkText = linkText;
			this.linkUrl = linkUrl;
		}
	}
}
