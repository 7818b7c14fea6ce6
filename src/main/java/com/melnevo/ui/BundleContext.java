/*
 * Bootstraps the web UI module once per JVM: the first constructed instance stores itself as the
 * singleton and then registers global indices, perspectives, the CSS module and user options. In
 * UI dev server mode it also regenerates TypeScript typedefs into the webapp bundle, and with the
 * demo landing page toggle it adds the registration server option plus a login page decorator that
 * reads it. Any later construction returns early, so only the first object carries the
 * registrations. The static path helpers find the UI and webapp bundle directories on disk by
 * walking up from the working directory.
 */
package com.melnevo.ui;

import com.google.common.reflect.Reflection;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.jsbuild.CompilationPathParameters;
import com.melnevo.jsbuild.DistributionJavaScriptManager;
import com.melnevo.jsbuild.IJavaScriptManager;
import com.melnevo.landing.registration.RegistrationOptions;
import com.melnevo.ui.base.LoginContextService;
import com.melnevo.ui.base.MelnevoPerspectiveRegistry;
import com.melnevo.ui.css.CssRegistry;
import com.melnevo.ui.css.MelnevoCssModule;
import com.melnevo.ui.login.ILoginPageDecorator;
import com.melnevo.ui.option.ActivityPerspectiveVisibleMetricsOption;
import com.melnevo.ui.option.ArchitectureContainerVisibleMetricsOption;
import com.melnevo.ui.option.CodeContainerVisibleMetricsOption;
import com.melnevo.ui.option.CodeSidebarVisibleMetricsOption;
import com.melnevo.ui.option.ColorblindModeOption;
import com.melnevo.ui.option.DeltaPerspectiveVisibleMetricsOption;
import com.melnevo.ui.option.FindingsVisibilityOption;
import com.melnevo.ui.option.IssueContainerVisibleMetricsOption;
import com.melnevo.ui.option.LastDashboardOpenedByUserOption;
import com.melnevo.ui.option.NonCodeContainerVisibleMetricsOption;
import com.melnevo.ui.option.TestCoverageVisibilityOption;
import com.melnevo.ui.option.TestExecutionsContainerVisibleMetricsOption;
import com.melnevo.ui.option.TestGapContainerVisibilityOption;
import com.melnevo.ui.resources.WebUiAssetService;

import java.io.File;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.license.LicenseManager;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

public class BundleContext extends BundleContextBase {

	/**
	 * Resolved against the webapp bundle root; typedefs are only written there in UI dev server
	 * mode.
	 */
	private static final String GENERATED_TYPEDEFS_DIR = "src/typedefs";

	/**
	 * Written only by the first constructor call, under the class lock; getInstance reads it under
	 * the same lock.
	 */
	private static BundleContext instance;

	/** Gives access to the pre-compiled JavaScript files, which the build puts on the class path. */
	private final IJavaScriptManager javaScriptManager = new DistributionJavaScriptManager(BundleContext.class,
			CompilationPathParameters.META_INF_SCRIPTS);

	/**
	 * The check and the assignment share the class monitor, so concurrent constructions register
	 * everything only once. Because instance is set before the registration steps, an exception in
	 * a later step leaves it set and no later construction retries. Other threads calling
	 * getInstance block on the same monitor until this whole block finishes.
	 */
	public BundleContext() {
		synchronized (BundleContext.class) {
			if (instance != null) {
				return;
			}
			instance = this;

			registerGlobalIndices();

			// The bundle root comes from the on-disk search below; the assertion guards against a
			// null root before the typedef folder path is built from it.
			if (WebUiAssetService.isInUiDevServerMode()) {
				File webappBundleRoot = getWebAppBundleRoot();

				CCSMAssert.isNotNull(webappBundleRoot, "com.melnevo.ui module not found!");
				File generatedTypedefsFolder = new File(webappBundleRoot, GENERATED_TYPEDEFS_DIR);
				TypedefExportWrapper.generateTsDataClasses(generatedTypedefsFolder);
			}

			registerPerspectives();
			CssRegistry.getInstance().registerModule(MelnevoCssModule.class);

			registerUserOptions();

			// The option descriptor and the decorator go together: the decorator reads exactly the
			// "registration.options" value registered here.
			if (EFeatureToggle.ENABLE_DEMO_LANDING_PAGE.isEnabled()) {
				registerGlobalOptions();
				registerLoginDecorator();
			}
		}
	}

	/**
	 * The key "registration.options" must match the key the login decorator passes to getOption.
	 */
	private static void registerGlobalOptions() {
		ServerOptionRegistry.getInstance().registerOptionDescriptor("registration.options",
				"User Registration", RegistrationOptions.class, false, false);
	}

	private static void registerLoginDecorator() {
		// The lambda runs each time a decoration is requested and opens the server option index
		// from the given storage system. It yields null, meaning no decoration, when the option is
		// absent, disabled or the index cannot be opened; otherwise it builds a register link to
		// the configured landing page URL.
		LoginContextService.DECORATOR = globalStorageSystem -> {
			try {
				ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
				RegistrationOptions registrationOption = ServerOptionRegistry.getInstance().getOption("server",
						"registration.options", null, RegistrationOptions.class, optionIndex);
				if (registrationOption == null || !registrationOption.enabled) {
					return null;
				}
				return new ILoginPageDecorator.LoginPageDecoration("No account yet? ", "Register here!",
						registrationOption.landingPageUrl);
			} catch (StorageException e) {
				return null;
			}
		};
	}

	/**
	 * Returns the path to the com.melnevo.ui bundle directory, wherever it
	 * might be, or null if the module cannot be found.
	 */
	public static File getUiBundleRoot() {
		// Three places are tried in order: the nearest ancestor of the working directory named
		// "server", then "server/<package>" relative to the working directory, then "../server"
		// next to the nearest ".idea" ancestor. Example: working directory /work/repo/server/tools
		// gives /work/repo/server/com.melnevo.ui, because the module folder carries this class's
		// package name.
		File server = findParentFolderNamed(new File("").getAbsoluteFile(), "server");
		String melnevoUiPackageName = Reflection.getPackageName(BundleContext.class);
		if (server == null) {
			if (new File("server", melnevoUiPackageName).isDirectory()) {
				server = new File("server");
			} else {
				// With no ".idea" ancestor, idea is null and the File constructor treats
				// "../server" as relative to the working directory.
				File idea = findParentFolderNamed(new File("").getAbsoluteFile(), ".idea");
				server = new File(idea, "../server");
				if (!new File(server, melnevoUiPackageName).isDirectory()) {
					return null;
				}
			}
		}
		File uiModule = new File(server, melnevoUiPackageName);
		if (uiModule.isDirectory()) {
			return uiModule;
		}
		return null;
	}

	/**
	 * Returns the path to the webapp bundle directory, wherever it might be,
	 * or null if the module cannot be found.
	 */
	public static File getWebAppBundleRoot() {
		File uiBundleRoot = getUiBundleRoot();
		if (uiBundleRoot != null) {
			// The webapp bundle sits two levels above the UI module, so
			// /work/repo/server/com.melnevo.ui yields /work/repo/webapp.
			return new File(uiBundleRoot, "../../webapp");
		}
		return null;
	}

	/**
	 * Checks the starting file itself first, then each parent; returns the first match, or null
	 * once past the filesystem root.
	 */
	private static File findParentFolderNamed(File file, String folderName) {
		File parentFolder = file;
		do {
			if (parentFolder.getName().equals(folderName)) {
				return parentFolder;
			}
			parentFolder = parentFolder.getParentFile();
		} while (parentFolder != null);
		return null;
	}

	/**
	 * Registers global indices
	 */
	private static void registerGlobalIndices() {
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(IndexCrawler.collectGlobalIndices());
	}

	/**
	 * Registers user options
	 */
	private static void registerUserOptions() {
		UserOptionRegistry registry = UserOptionRegistry.getInstance();

		// All user option descriptors here use the same two boolean flags, false and true.
		registerVisibleMetricsUserOptions(registry);

		registry.registerOptionDescriptor("code.container.testgap.visibility",
				"Visibility settings for metrics in the test gap container table",
				TestGapContainerVisibilityOption.class, false, true);
		registry.registerOptionDescriptor("dashboard.lastAccessed",
				"The most recently opened dashboard per project", LastDashboardOpenedByUserOption.class, false, true);
		registry.registerOptionDescriptor("testcoverage.visibility", "Test coverage highlighting",
				TestCoverageVisibilityOption.class, false, true);
		registry.registerOptionDescriptor("accessibility.colorblind",
				"Color-blind mode for TGA data", ColorblindModeOption.class, false, true);
		registry.registerOptionDescriptor("findings.visibility",
				"Visibility settings for findings table in findings perspective.", FindingsVisibilityOption.class,
				false, true);
	}

	private static void registerVisibleMetricsUserOptions(UserOptionRegistry registry) {
		registry.registerOptionDescriptor("code.container.metrics.visibility",
				"Visibility settings for metrics in the code container table", CodeContainerVisibleMetricsOption.class,
				false, true);

		registry.registerOptionDescriptor("architecture.container.metrics.visibility",
				"Visibility settings for metrics in the architecture container table",
				ArchitectureContainerVisibleMetricsOption.class,
				false, true);

		registry.registerOptionDescriptor("noncode.container.metrics.visibility",
				"Visibility settings for metrics in the non-code container table",
				NonCodeContainerVisibleMetricsOption.class, false, true);

		registry.registerOptionDescriptor("issue.container.metrics.visibility",
				"Visibility settings for metrics in the issue container table", IssueContainerVisibleMetricsOption.class,
				false, true);

		registry.registerOptionDescriptor("testexecutions.container.metrics.visibility",
				"Visibility settings for metrics in the test executions container table",
				TestExecutionsContainerVisibleMetricsOption.class,
				false, true);

		registry.registerOptionDescriptor("code.sidebar.metrics.visibility",
				"Visibility settings for metrics in the sidebar of the code perspective",
				CodeSidebarVisibleMetricsOption.class,
				false,
				true);

		registry.registerOptionDescriptor("activity.metrics.visibility",
				"Visibility settings for metrics in the activity perspective",
				ActivityPerspectiveVisibleMetricsOption.class,
				false,
				true);

		registry.registerOptionDescriptor("delta.metrics.visibility",
				"Visibility settings for metrics in the delta perspective",
				DeltaPerspectiveVisibleMetricsOption.class, false, true);
	}

	/**
	 * Registers the UI perspectives, skipping the audit perspective if it is
	 * not licensed.
	 */
	private static void registerPerspectives() {
		// Perspectives are added in the enum's declaration order, each passing the license filter.
		for (EMelnevoPerspective perspective : EMelnevoPerspective.values()) {
			if (shouldIncludePerspective(perspective)) {
				MelnevoPerspectiveRegistry.getInstance().addPerspective(perspective.getPerspectiveDescriptor());
			}
		}
	}

	private static boolean shouldIncludePerspective(EMelnevoPerspective perspective) {
		// AUDIT is the only perspective gated; all others are always included.
		if (perspective == EMelnevoPerspective.AUDIT) {
			return LicenseManager.getInstance().isAuditLicensed();
		}
		return true;
	}

	/** Returns the manager of the JavaScript files of the web UI. */
	public IJavaScriptManager getJavaScriptManager() {
		return javaScriptManager;
	}

	/** Returns the singleton instance. */
	public static synchronized BundleContext getInstance() {
		// Synchronized on the class like the constructor, so it cannot observe a half-finished
		// registration from another thread.
		assertInstanceIsNotNull(instance);
		return instance;
	}

}
