/*
 * Exposes an unauthenticated GET endpoint that Bitbucket Cloud calls while installing the app,
 * returning the app descriptor as JSON. The endpoint reads the configured base URL from the global
 * server options and makes sure it ends in a slash. It then builds a BitbucketAppDescriptor. The
 * descriptor's constructor creates the nested vendor, authentication, lifecycle and webhook
 * objects, all of which hold fixed values. Jackson serializes each of them through the
 * @JsonProperty names on their private fields.
 */
package com.melnevo.service.authenticate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.options.BaseUrlOption;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import com.melnevo.core.option.server.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Authentication service for app in Bitbucket Cloud. Used by Bitbucket on installation to retrieve the app
 * descriptor.
 */
@Path("api/bitbucket-cloud/app/install")
public class BitbucketInstallationService extends ApiBase {

	/**
	 * Requires no login because Bitbucket calls this during installation, before any user session
	 * exists.
	 */
	@Operation(
			summary = "Handles the installation of the Bitbucket App.",
			description = "Returns the Bitbucket app descriptor that is needed to successfully install the app on " +
					"the Bitbucket server.",
			tags = "Voting Connectors"
	                                       )
	@GET
	@RequiresNoLogin
	public BitbucketAppDescriptor installBitbucketApp() throws ServiceException, StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class, null);
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		// Without a base URL no reachable descriptor can be built, so the request fails with an
		// internal service error.
		if (baseUrl == null) {
			throw new InternalServiceException("No base URL configured in Melnevo. Please correctly configure " +
					"the base URL to successfully install the app.");
		}
		// Ensures a trailing slash so that appending "api/bitbucket-cloud/app" yields a valid
		// path; for example, a base URL ending in "/ci" becomes ".../ci/api/bitbucket-cloud/app"
		// rather than ".../ciapi/bitbucket-cloud/app".
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}

		return new BitbucketAppDescriptor(baseUrl);
	}

	/**
	 * The Bitbucket App descriptor that is consumed by Bitbucket to allow successful installation.
	 */
	protected static final class BitbucketAppDescriptor {

		@JsonProperty("key")
		private final String key;

		@JsonProperty("name")
		private final String name;

		@JsonProperty("description")
		private final String description;

		@JsonProperty("baseUrl")
		private final String baseUrl;

		@JsonProperty("scopes")
		private final List<String> scopes;

		@JsonProperty("contexts")
		private final List<String> contexts;

		@JsonProperty("vendor")
		private final Vendor vendor;

		@JsonProperty("authentication")
		private final AOauth authentication;

		@JsonProperty("lifecycle")
		private final LifeCycle lifecycle;

		@JsonProperty("modules")
		private final Modules modules;

		/**
		 * Only the base URL varies; key, name, description, scopes and contexts are fixed.
		 */
		@JsonCreator
		public BitbucketAppDescriptor(String baseUrl) {
			this.key = "melnevo-bitbucket-app";
			this.name = "Melnevo App";
			this.description =
					"This app shows a summary of the Melnevo Findings that a pull request introduces to the code " +
							"base.";

			// Expects baseUrl to end with a slash, which installBitbucketApp guarantees.
			this.baseUrl = baseUrl + "api/bitbucket-cloud/app";

			// Permissions the app requests from Bitbucket, including write access to pull
			// requests.
			this.scopes = Arrays.asList("account", "issue", "pullrequest:write", "repository", "team");
			this.contexts = Collections.singletonList("account");
			this.vendor = new Vendor();
			this.authentication = new AOauth();
			this.lifecycle = new LifeCycle();
			this.modules = new Modules();
		}
	}

	/**
	 * The vendor of the Bitbucket App.
	 */
	private static final class Vendor {

		@JsonProperty("name")
		private final String name;

		@JsonProperty("url")
		private final String url;

		@JsonCreator
		public Vendor() {
			this.name = "Example Vendor";
			this.url = "https://vendor.example";
		}
	}

	/**
	 * An AOauth explanation that sets JWT as the authentication type.
	 */
	private static final class AOauth {

		@JsonProperty("type")
		private final String type;

		@JsonCreator
		public AOauth() {
			this.type = "jwt";
		}
	}

	/**
	 * Life cycle hooks of Bitbucket App descriptor
	 */
	private static final class LifeCycle {

		@JsonProperty("installed")
		private final String installed;

		@JsonProperty("uninstalled")
		private final String uninstalled;

		@JsonCreator
		public LifeCycle() {
			this.installed = "/installed";
			this.uninstalled = "/uninstalled";
		}
	}

	/**
	 * Container class for Bitbucket hook registering
	 */
	private static final class Modules {

		@JsonProperty("webhooks")
		private final List<Hook> webhooks;

		@JsonCreator
		public Modules() {
			// Registers a single webhook, described by Hook.
			this.webhooks = Collections.singletonList(new Hook());
		}
	}

	/**
	 * Hook registering
	 */
	private static final class Hook {

		@JsonProperty("event")
		private final String event;

		@JsonProperty("url")
		private final String url;

		@JsonCreator
		public Hook() {
			// The event "*" subscribes the webhook to every event, all delivered to the
			// "/web-hook" path.
			this.event = "*";
			this.url = "/web-hook";
		}
	}
}
