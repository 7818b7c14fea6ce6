package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.MelnevoSystemProperties;
import org.solmerio.engine.index.license.LicenseManager;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.utils.VersionUtil;
import com.melnevo.service.framework.IMelnevoServiceInfo;
import com.melnevo.service.license.LicenseInfoService;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/** Information about the Melnevo instance relevant in all perspectives. */
public class PerspectiveContextMelnevoInfo {
	/** The version details of the current Melnevo instance. */
	@JsonProperty
	public final String versionDetails = VersionUtil.readMelnevoVersionDetails();

	/** The version of the current Melnevo instance. */
	@JsonProperty
	public final EMelnevoVersion version = EMelnevoVersion.CURRENT_VERSION;

	/** The url where users can find information on how to contact an administrator. */
	@JsonProperty
	public final String adminContactURL;

	/** Information about the current Melnevo license. */
	@JsonProperty
	public final LicenseInfoService.LicenseInfo licenseInfo;

	/** Enabled feature toggles for this Melnevo instance. */
	@JsonProperty
	public final Set<EFeatureToggle> enabledFeatureToggles;

	/** Melnevo service can be renamed, such that users with access to multiple deployments know which to use. */
	@JsonProperty
	public final @Nullable String instanceName;

	/** CSS defined post build (in production). */
	@JsonProperty
	public final @Nullable String customCss;

	/** The portal id to contact the hubspot chatflow module. */
	@JsonProperty
	public final @Nullable Integer hubspotChatPortalId = MelnevoSystemProperties.HUBSPOT_CHAT_PORTAL_ID.getValue()
			.orElse(null);

	/** Indicates whether AI features are enabled (even for unauthenticated users, e.g., on the login screen). */
	@JsonProperty
	public final boolean aiEnabled;

	/**
	 * The admin URL, custom CSS and AI flag are supplied by the caller. License data, feature
	 * toggles and instance name are read here at construction time, so each response is a
	 * snapshot.
	 */
	public PerspectiveContextMelnevoInfo(String adminUrl, IMelnevoServiceInfo serviceInfo,
			@Nullable String customCss, boolean aiEnabled) throws StorageException {
		this.adminContactURL = adminUrl;
		this.customCss = customCss;
		this.licenseInfo = createLicenseInfo();
		this.enabledFeatureToggles = getEnabledFeatureToggles();
		this.instanceName = serviceInfo.getServerConfiguration().getInstanceName();
		this.aiEnabled = aiEnabled;
	}

	/**
	 * The errors are copied into the result, so the UI can show license problems next to the
	 * license itself.
	 */
	private static LicenseInfoService.LicenseInfo createLicenseInfo() {
		LicenseManager manager = LicenseManager.getInstance();
		return new LicenseInfoService.LicenseInfo(manager.getLicense(), manager.getLicenseLocation(),
				manager.getErrors());
	}

	/**
	 * The enabled toggles are worked out each time one of these objects is built, so toggles
	 * switched at runtime show up on the next request.
	 */
	private static Set<EFeatureToggle> getEnabledFeatureToggles() {
		return Stream.of(EFeatureToggle.values())
				.filter(EFeatureToggle::isEnabled)
				.collect(Collectors.toSet());
	}

}
