package com.melnevo.ui;

import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.ui.base.MelnevoPerspectiveDescriptor;

import jakarta.ws.rs.core.UriBuilder;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.js_export.NotExported;
import org.solmerio.lib.commons.string.StringUtils;

/** All Melnevo perspectives. */
@ExportToTypeScript
public enum EMelnevoPerspective {

	/** Start Page */
	START("Start", "start", "welcome", true, "house user"),

	/** Dashboard */
	DASHBOARD("Dashboards", "dashboard", "show", true, "image outline"),

	/** Activity */
	ACTIVITY("Activity", "activity", "commits", true, "code branch"),

	/** Findings */
	FINDINGS("Findings", "findings", "list", true, "exclamation triangle"),

	/** Metrics */
	METRICS("Metrics", "metrics", "code", true, "percent"),

	/** Requirements Tracing */
	REQUIREMENTS_TRACING("Requirements Tracing", "requirements-tracing", "overview", true, "exchange"),

	/** Software Composition */
	SOFTWARE_COMPOSITION("Software Composition", "sca", "builds", true, "chain"),

	/** Testgaps */
	TEST_GAPS("Test Gaps", "testgaps", "code", true, "object group outline"),

	/** Test Suggestions */
	TEST_SUGGESTIONS("Test Suggestions", "test-suggestions", "change-based", true, "clipboard check"),

	/** Quality Control */
	QUALITY_CONTROL("Quality Control", "qualitycontrol", "reports", true, "check circle outline"),

	/**
	 * AI Assistance
	 */
	AI_ASSISTANCE("AI Assistance", "ai", "review-agents", true, "robot"),

	/**
	 * Audit
	 */
	AUDIT("Audit", "audit", "file-summary", true, "eye"),

	/**
	 * Compare
	 */
	COMPARE("Compare", "compare", "code", false, ""),

	/**
	 * Compare Model
	 */
	MODEL_COMPARE("Model Compare", "model-compare", "compare", false, ""),

	/**
	 * Architecture
	 */
	ARCHITECTURE("Architecture", "architecture", "architecture", true, "sitemap"),

	/**
	 * Delta
	 */
	DELTA("Delta", "delta", "input", true, "chartline"),

	/**
	 * Project Configuration
	 */
	PROJECTS("Project Configuration", "project", "project", true, "sun outline"),

	/** System Perspective */
	SYSTEM("System", "system", "execution", true, "hdd outline"),

	/** Admin Perspective */
	ADMIN("Admin", "admin", "options", true, "hashtag"),

	/** Search Perspective */
	SEARCH("Search", "search", "search", false, ""),

	/** User Perspective */
	USER("Users", "user", "show", false, ""),

	/** API Documentation */
	API_DOCUMENTATION("API Documentation", "api", "public", false, ""),

	/** Checks */
	CHECKS("Checks", "checks", "checks", false, ""),

	/** Snippet Analysis */
	SNIPPET_ANALYSIS("Snippet Analysis", "snippet_analysis", "snippet-analysis", false, "");

	/** Default perspective for all users. */
	public static final EMelnevoPerspective DEFAULT = EMelnevoPerspective.DASHBOARD;

	/** The name displayed to users. */
	private final String displayName;

	/** Simple name (e.g. for links, etc). */
	private final String simpleName;

	/** The name of the default view (if not explicitly provided). */
	@NotExported
	private final String defaultViewName;

	/** Indicates whether the perspective is visible to users. */
	@NotExported
	private final boolean visible;

	/**
	 * Each constant passes display name, link segment, default view, visibility and icon class in
	 * that order. Hidden perspectives pass an empty icon class because they are not listed in the
	 * navigation.
	 */
	private EMelnevoPerspective(String displayName, String simpleName, String defaultViewName, boolean visible,
			String iconClass) {
		this.displayName = displayName;
		this.simpleName = simpleName;
		this.defaultViewName = defaultViewName;
		this.visible = visible;
		this.iconClass = iconClass;
	}

	/** The name displayed to users. */
	public String getDisplayName() {
		return displayName;
	}

	/** @return true if the perspective should be visible in the UI. */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Declared below the constructor but assigned there like the other final fields; the
	 * constructor must keep setting it or the enum will not compile.
	 */
	private final String iconClass;

	/** Simple name (e.g. for links, etc). */
	public String getSimpleName() {
		return simpleName;
	}

	/** Returns the name of the (legacy) HTML page of this perspective, e.g. "dashboard.html". */
	public String getHtmlPageName() {
		return simpleName + ".html";
	}

	/** Returns the name of the JavaScript compilation of this perspective (its simple name). */
	public String getJavaScriptName() {
		return simpleName;
	}

	/**
	 * Returns the JavaScript entry point of this perspective. Like the login page's "ts.login.MelnevoLoginService",
	 * it mirrors a Java class name, e.g. "ts.test_gaps.TestGapsPerspective" for {@link #TEST_GAPS}.
	 */
	public String getJavaScriptEntryPoint() {
		String lowerName = name().toLowerCase();
		String className = StringUtils.capitalize(StringUtils.kebabCaseToCamelCase(lowerName.replace('_', '-')));
		return "ts." + lowerName + "." + className + "Perspective";
	}

	/** Returns the link (relative to the server's URL prefix) to the default view of this perspective. */
	public String createLink() {
		return createUri().build().toString();
	}

	/** Returns the descriptor of this perspective for the navigation, with the permission its tab requires. */
	public MelnevoPerspectiveDescriptor getPerspectiveDescriptor() {
		MelnevoPerspectiveDescriptor.IPerspectiveVisibilityCheck visibilityCheck = switch (this) {
			case ADMIN -> ServicePermissions::mayAccessAdminPerspective;
			case PROJECTS -> ServicePermissions::mayAccessProjectsPerspective;
			case AUDIT -> ServicePermissions::mayAccessAuditPerspective;
			case SYSTEM -> ServicePermissions::mayViewSystemStatus;
			default -> permissions -> visible;
		};
		return new MelnevoPerspectiveDescriptor(name(), displayName, simpleName, visible, visibilityCheck, iconClass);
	}

	/** Creates an {@link UriBuilder} for this perspective (using the default view name). */
	public UriBuilder createUri() {
		// Falls back to the view given at construction, so DASHBOARD.createUri() yields the
		// relative path "dashboard/show".
		return createUri(defaultViewName);
	}

	/** Creates an {@link UriBuilder} for this perspective (using the specified view name). */
	public UriBuilder createUri(String viewName) {
		// The builder starts without scheme or host, so the result is a relative path. segment()
		// encodes any slash inside a value, so a view name like "a/b" stays one segment.
		return UriBuilder.newInstance().segment(simpleName).segment(viewName);
	}

	/** Creates an {@link UriBuilder} for this perspective (using the specified view name and the specified project). */
	public UriBuilder createUri(String viewName, PublicProjectId project) {
		// Appends the project after the view, e.g. "findings/list/<project>", so the project id is
		// always the third segment.
		return createUri(viewName).segment(project.toString());
	}

	/**
	 * Creates an {@link UriBuilder} for this perspective (using the specified view name and the specified project and
	 * the specified uniform path).
	 */
	public UriBuilder createUri(String viewName, PublicProjectId project, String uniformPath) {
		// The uniform path becomes a single segment; its slashes are encoded rather than split
		// into separate path parts.
		return createUri(viewName, project).segment(uniformPath);
	}

}
