/*
 * Performs the plugin's one-time, process-wide setup. The first BundleContext constructed becomes
 * the shared instance and, while holding the class lock, initializes the TFS library, registers
 * server option descriptors and global indices, then authenticators and storage migrators. Any
 * later construction returns without doing anything. getInstance is a static synchronized method,
 * so it locks the same BundleContext.class monitor as the constructor. A caller therefore waits
 * until a running setup finishes, and is never handed a half-registered context.
 */
package com.melnevo.core;

import com.melnevo.core.authenticate.appleconnect.AppleConnectAuthenticationOption;
import com.melnevo.core.authenticate.aws.AwsCredentialProcessVariableDefinition;
import com.melnevo.core.authenticate.aws.AwsCredentialsProcessDefinition;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;
import com.melnevo.core.authenticate.crowd.CrowdAuthenticator;
import com.melnevo.core.authenticate.crowd.CrowdServerDescription;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubAuthenticator;
import com.melnevo.core.authenticate.github.GitHubOrganizationDescription;
import com.melnevo.core.authenticate.ldap.LDAPAuthenticator;
import com.melnevo.core.authenticate.ldap.LDAPServerDescription;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticationOption;
import com.melnevo.core.authenticate.openid.OpenIdAuthenticator;
import com.melnevo.core.authenticate.saml.SamlAuthenticationOption;
import com.melnevo.core.authenticate.tfs.TfsAuthorizationServerDescription;
import com.melnevo.core.mail.CustomMailOption;
import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.core.migration.store.StoreMigrations;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.core.options.InstanceLabelOption;
import com.melnevo.core.tfs.TfsConnection;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.option.AutomaticSsoLoginRedirectOption;
import com.melnevo.core.option.server.ServerOptionRegistry;
import org.solmerio.engine.persistence.index.IndexCrawler;
import com.melnevo.core.authenticate.AuthenticationManager;
import com.melnevo.core.authenticate.ESsoAuthenticatorType;
import com.melnevo.core.authenticate.EAuthenticationTool;

/** Bundle context for Melnevo plugin. */
public class BundleContext extends BundleContextBase {

	/** Singleton instance */
	private static BundleContext instance;

	/** Constructor; only the first created instance performs the initialization. */
	public BundleContext() {
		// Locking the class object shares the monitor used by the static synchronized getInstance,
		// so the check, the assignment and all registrations appear as a single step to other
		// threads.
		synchronized (BundleContext.class) {
			// Later instances stay ordinary objects, but getInstance never returns them, because
			// instance keeps pointing at the first one.
			if (instance != null) {
				// Another BundleContext already exists and has initialized everything.
				return;
			}
			// This is set before the registration steps below. If one of those steps throws,
			// instance stays set, and later constructions still take the early return above.
			instance = this;

			TfsConnection.initializeTfsLibrary();

			registerOptions();
			registerIndices();
			registerAuthenticators();
			StoreMigrations.registerMigrators();
		}
	}

	/** Registers Melnevo specific indices */
	private static void registerIndices() {
		// IndexCrawler gathers the global indices and hands them to the global schema registry in
		// a single call.
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(IndexCrawler.collectGlobalIndices());
	}

	/** Registers Melnevo specific options */
	private static void registerOptions() {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();

		// Each descriptor pairs a registry key and a display label with the option class, followed
		// by two boolean flags. Most entries here pass false, false.
		serverOptionRegistry.registerOptionDescriptor("mail.options", "Mail Server Settings",
				SmtpServerOptions.class, false, false);

		serverOptionRegistry.registerOptionDescriptor("baseurl", "Melnevo instance base URL",
				BaseUrlOption.class, false, false);

		serverOptionRegistry.registerOptionDescriptor("instance-id", "Melnevo instance id",
				InstanceIdOption.class, false, true);

		// The fifth flag is the negation of the visibility toggle: with
		// INSTANCE_LABEL_OPTION_VISIBLE disabled, true is passed.
		serverOptionRegistry.registerOptionDescriptor("instance-label", "Melnevo instance label",
				InstanceLabelOption.class, false, !EFeatureToggle.INSTANCE_LABEL_OPTION_VISIBLE.isEnabled());

		serverOptionRegistry.registerOptionDescriptor("custom.mail.option", "Custom Mail Templates",
				CustomMailOption.class, false, false);

		serverOptionRegistry.registerOptionDescriptor("mail.notification.option", "Mail Notification Settings",
				MailNotificationOption.class, false, false);

		// The key comes from the option class's own constant, so code that looks the option up by
		// AwsCredentialsProcessDefinition.OPTION_NAME matches this registration.
		serverOptionRegistry.registerOptionDescriptor(AwsCredentialsProcessDefinition.OPTION_NAME,
				"AWS Credentials Process Command", AwsCredentialsProcessDefinition.class, false, false);
		// Unlike the command option above, this descriptor passes true as its fourth flag, as the
		// LDAP, Crowd and SSO descriptors below also do.
		serverOptionRegistry.registerOptionDescriptor("aws.credentials.process.variable",
				"Environment Variables (Added to command environment)", AwsCredentialProcessVariableDefinition.class,
				true, false);

		// Authentication options go into the same registry instance after the general options.
		registerAuthenticationOptions(serverOptionRegistry);
	}

	/** Register all authentication options that are then used in the authentication configuration */
	private static void registerAuthenticationOptions(ServerOptionRegistry serverOptionRegistry) {
		serverOptionRegistry.registerOptionDescriptor("ts.sso-login-redirect",
				"Single sign-on (SSO) login page redirection", AutomaticSsoLoginRedirectOption.class, false, false);

		// Keys for the LDAP, Crowd, TFS and GitHub organization options come from
		// AuthenticationToolUtils applied to EAuthenticationTool. The SSO entries instead take
		// both key and label from ESsoAuthenticatorType.
		serverOptionRegistry.registerOptionDescriptor(
				AuthenticationToolUtils.getOptionName(EAuthenticationTool.LDAP), "LDAP Server",
				LDAPServerDescription.class, true, false);

		serverOptionRegistry.registerOptionDescriptor(
				AuthenticationToolUtils.getOptionName(EAuthenticationTool.CROWD), "Crowd Server",
				CrowdServerDescription.class, true, false);

		serverOptionRegistry.registerOptionDescriptor(
				AuthenticationToolUtils.getOptionName(EAuthenticationTool.TFS), "Azure DevOps Authorization",
				TfsAuthorizationServerDescription.class, true, false);

		serverOptionRegistry.registerOptionDescriptor(ESsoAuthenticatorType.GITHUB.getOptionName(),
				ESsoAuthenticatorType.GITHUB.getOptionDescription(), GitHubApplicationDescription.class, true, false);

		// GitHub is registered a second time here, through EAuthenticationTool with a different
		// option class, separately from the SSO application entry above.
		serverOptionRegistry.registerOptionDescriptor(
				AuthenticationToolUtils.getOptionName(EAuthenticationTool.GITHUB), "GitHub Organization",
				GitHubOrganizationDescription.class, true, false);

		serverOptionRegistry.registerOptionDescriptor(ESsoAuthenticatorType.SAML.getOptionName(),
				ESsoAuthenticatorType.SAML.getOptionDescription(), SamlAuthenticationOption.class, true, false);

		// The fifth flag is true whenever ENABLE_APPLE_SPECIFIC_FEATURES is disabled, the same
		// negated-toggle pattern as the instance label.
		serverOptionRegistry.registerOptionDescriptor(ESsoAuthenticatorType.APPLE_CONNECT.getOptionName(),
				ESsoAuthenticatorType.APPLE_CONNECT.getOptionDescription(), AppleConnectAuthenticationOption.class,
				true, !EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES.isEnabled());

		serverOptionRegistry.registerOptionDescriptor(ESsoAuthenticatorType.OPENID_CONNECT.getOptionName(),
				ESsoAuthenticatorType.OPENID_CONNECT.getOptionDescription(), OpenIdAuthenticationOption.class, true,
				false);
	}

	/** Registers Melnevo specific authenticators */
	private static void registerAuthenticators() {
		AuthenticationManager authenticationManager = AuthenticationManager.getInstance();
		// Synchronizing on the manager singleton makes the registrations one block relative to
		// other code that locks the same manager.
		synchronized (authenticationManager) {
			// Exactly four authenticator classes are registered here: LDAP, Crowd, GitHub and
			// OpenID.
			authenticationManager.registerAuthenticator(LDAPAuthenticator.class);
			authenticationManager.registerAuthenticator(CrowdAuthenticator.class);
			authenticationManager.registerAuthenticator(GitHubAuthenticator.class);
			authenticationManager.registerAuthenticator(OpenIdAuthenticator.class);
		}
	}

	/** Synchronized access to shared instance. */
	public synchronized static BundleContext getInstance() {
		// The shared instance passes through the base-class assertion before being returned.
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
