package com.melnevo.ui.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.AuthenticationManager;
import org.solmerio.engine.index.core.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.permissions.PermissionCache;
import com.melnevo.core.permissions.PermissionIndex;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.UserPermissionsProvider;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.spi.MelnevoServiceLoader;
import com.melnevo.index.usage_data.EUserActivityPeriods;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.core.user.UserUtils;
import org.solmerio.engine.index.util.RamUtils;
import com.melnevo.index.backup.DefaultBackupSettingsAcknowledgedOption;
import com.melnevo.index.usage_data.CommitterDataCollector;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.versioning.ILegacyUsageDataProvider;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.time.Period;
import java.util.List;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.config.DatabaseConfiguration;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Collects warnings specific to the Melnevo WebUI that are not project-specific.
 */
@Path("api/global-warnings")
public class MelnevoGlobalWarningsService extends ApiBase {

	/**
	 * Creates a {@link SufficientRamResponse} that is used to determine
	 * whether Melnevo has enough RAM to operate.
	 */
	@Path("sufficientRam")
	@GET
	@Operation(summary = "Sufficient Ram", description = "Checks whether Melnevo has enough RAM to operate, given the amount of workers.", tags = {
			"System" })
	@RequiresNoPermission
	public SufficientRamResponse hasSufficientRam() {
		// The reported size is derived from the -Xmx argument, not from the physical memory of the
		// machine.
		long ramSize = RamUtils.getRamSizeMB(RamUtils.getXmxArgument());
		int numberOfWorkers = serviceInfo.getServerConfiguration().getNumWorkers();
		// The DISABLE_MEMORY_CHECK toggle short-circuits the check, so the response reports
		// sufficient RAM even when RamUtils would not.
		boolean hasSufficientRam = EFeatureToggle.DISABLE_MEMORY_CHECK.isEnabled()
				|| RamUtils.hasSufficientRam(numberOfWorkers, ramSize);
		// The memory is returned as display text with a unit suffix, e.g. 4096 becomes "4096 MB".
		return new SufficientRamResponse(hasSufficientRam, ramSize + " MB", numberOfWorkers);
	}

	/**
	 * Whether Melnevo is used with an in-memory database, while it should not, i.e., when neither test mode nor dev
	 * mode is enabled.
	 */
	@Path("inMemory")
	@GET
	@Operation(summary = "In Memory Database", description = "Checks whether Melnevo operates on an in memory database when it shouldn't.", tags = {
			"System" })
	@RequiresNoPermission
	public boolean showInMemoryWarning() {
		boolean testModeEnabled = EFeatureToggle.ENABLE_TEST_MODE.isEnabled();
		boolean devModeEnabled = EFeatureToggle.ENABLE_DEV_MODE.isEnabled();

		// Test and dev setups use an in-memory database on purpose, so the warning is suppressed
		// before the configuration is read.
		if (testModeEnabled || devModeEnabled) {
			return false;
		}

		return this.serviceInfo.getServerConfiguration().getDatabaseConfiguration()
				.getDatabaseType() == DatabaseConfiguration.EDatabaseType.MEMORY;
	}

	/**
	 * Whether the default admin user can still log in with its default password and has admin rights. Only reported
	 * to admins.
	 *
	 * <p>
	 * It must be ensured, that the default admin user is never used in a production environment.
	 * </p>
	 */
	@GET
	@Path("defaultAdmin")
	@Operation(summary = "Default Admin Enabled", description = "Checks whether Melnevo has the default admin user enabled when it shouldn't.", tags = {
			"System" })
	@RequiresNoPermission
	public boolean showDefaultAdminWarning() throws StorageException {
		// Either toggle turns the check off completely, so no login attempt is made with the
		// default credentials.
		if (EFeatureToggle.NO_WARN_ON_UNSAFE_ADMIN_USER.isEnabled()
				|| EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
			return false;
		}

		// The endpoint needs no permission, so non-admins get false here instead of learning
		// whether the default admin is usable.
		if (!getPermissions().createPermissionSummary().isAdmin()) {
			return false;
		}

		return existsDefaultAdminUser();
	}

	private boolean existsDefaultAdminUser() throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		// This is a real authentication attempt with the default name and password. The password
		// chars are handed over through wipeAfterUse, which is given them before authenticate
		// runs.
		User adminUser = UserUtils.wipeAfterUse("admin".toCharArray(),
				passwordBytes -> AuthenticationManager.getInstance().authenticate("admin", passwordBytes, userIndex, optionIndex,
						false, getIndexLayer().getMessageBroker()));
		// A null result means the default password no longer works, so there is nothing to warn
		// about.
		if (adminUser != null) {
			return hasAdminRights(adminUser);
		}

		return false;
	}

	/**
	 * A successful login alone is not enough: the account may have lost its admin rights, and then
	 * the warning is not shown.
	 */
	private boolean hasAdminRights(User adminUser) throws StorageException {
		// The permissions are computed for the admin user, not for the caller, so a fresh provider
		// is built from the global indexes and cache.
		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = getIndexLayer().getStorageCacheProvider().getCacheProvider("__global__").getCacheAccess(PermissionCache.class);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(groupIndex, permissionIndex, permissionCacheAccess);
		return new ServicePermissions(userPermissionsProvider.getUserPermissions(adminUser), null, projectIndex, permissionIndex).createPermissionSummary().isAdmin();
	}

	/**
	 * Whether the shadow mode option has been enabled. Only reported to users with access to administrative services.
	 */
	@GET
	@Path("shadowMode")
	@Operation(summary = "Shadow Mode", description = "Checks whether Melnevo has the shadow mode enabled.", tags = {
			"System" })
	@RequiresNoPermission
	public boolean showShadowModeWarning() throws StorageException {
		// The permission check comes first, so the storage is only read for callers with
		// administrative access.
		return getPermissions().hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
				&& ShadowModeOption.isShadowModeEnabled(getGlobalStorageSystem());
	}

	/**
	 * Whether the default backup settings are in use and have not yet been acknowledged.
	 *
	 * @see DefaultBackupSettingsAcknowledgedOption
	 */
	@GET
	@Path("defaultBackupSettings")
	@Operation(summary = "Default Backup Settings", description = """
			Checks whether Melnevo has default backup settings enabled, which were not yet acknowledged by an admin user.
			""", tags = { "System" })
	@RequiresNoPermission
	public boolean showDefaultBackupSettingsWarning() throws StorageException {
		// Dev mode never shows this warning, whatever the acknowledged state is.
		if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
			return false;
		}
		// The warning is shown only while the acknowledgement option is unset, and only to callers
		// with administrative access.
		return getPermissions().hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
				&& !DefaultBackupSettingsAcknowledgedOption.areBackupSettingsAcknowledged(getGlobalStorageSystem());
	}

	/**
	 * Calculates the number of active users. The higher of either calculated by
	 * {@link UsageDataCollector#calculateActiveUsers(Period, List)} or
	 * {@link CommitterDataCollector#getNumberOfCommitters(EUserActivityPeriods)}.
	 */
	@Path("activeUsers")
	@GET
	@Operation(summary = "Number of Active User", description = """
			Calculates the number of active users in the past 180 days. This is either the number of active Melnevo users or the number of committers, depending on which value is larger.
			""", tags = { "System" })
	@RequiresNoPermission
	public int getNumberOfActiveUsers() throws StorageException {
		UserLastActivityIndex lastActivityIndex = openGlobalIndex(UserLastActivityIndex.class);
		// Only technical user names are looked up, so the timestamps cover every account in the
		// user index.
		List<Long> lastActivityTimestamps = lastActivityIndex.getLastActivityTimestamps(openGlobalIndex(UserIndex.class).getTechnicalUserNames());
		// The 180-day window must stay in line with LAST_180DAYS below, or the two counts would
		// cover different periods.
		int numberOfActiveUsers = UsageDataCollector.calculateActiveUsers(Period.ofDays(180), lastActivityTimestamps);
		int numberOfCommitters = new CommitterDataCollector(serviceInfo.getIndexLayer())
				.getNumberOfCommitters(EUserActivityPeriods.LAST_180DAYS);
		// The larger of the two counts wins. For example, 12 active users and 30 committers report
		// 30.
		return Math.max(numberOfActiveUsers, numberOfCommitters);
	}

	/**
	 * Was the legacy api used since the last Melnevo instance restart?
	 */
	@Path("legacy-api-usage")
	@GET
	@Operation(summary = "Whether the legacy API was used since the last instance restart.", description = "The legacy API will be disabled in Melnevo v10.0 and completely removed in a future version." +
			" This endpoint provides information whether the legacy API was used since the last instance restart.")
	@RequiresNoPermission
	public boolean wasLegacyApiUsed() {
		// Non-admins always get false, and the service loader is not touched for them.
		if (!getPermissions().createPermissionSummary().isAdmin()) {
			return false;
		}
		// loadExactlyOne is used, so the check depends on exactly one ILegacyUsageDataProvider
		// being registered.
		ILegacyUsageDataProvider legacyUsageDataProvider = MelnevoServiceLoader.loadExactlyOne(ILegacyUsageDataProvider.class);
		return legacyUsageDataProvider.wasLegacyServiceUsed();
	}

	/**
	 * Contains the number of available workers as well as whether Melnevo has enough ram to operate sensibly
	 * with this number of workers.
	 */
	public record SufficientRamResponse(
			@JsonProperty boolean hasSufficientRam,
			@JsonProperty String availableMemory,
			@JsonProperty int numberOfWorkers) { }
}
