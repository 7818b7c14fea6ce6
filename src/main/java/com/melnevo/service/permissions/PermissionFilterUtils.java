package com.melnevo.service.permissions;

import java.util.List;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.permissions.PermissionLookup;
import com.melnevo.core.permissions.ServicePermissions;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;

/**
 * Filters the instances of basic permission scopes (users, groups, accounts, ...) down to those the user may view.
 */
public final class PermissionFilterUtils {

	private PermissionFilterUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the users the user may view. */
	public static List<User> getVisibleUsers(ServicePermissions permissions, UserIndex userIndex)
			throws StorageException {
		return filterVisible(permissions, EBasicPermissionScope.USERS, userIndex.getAllUsers(), User::getUsername);
	}

	/** Returns the user groups the user may view. */
	public static List<UserGroup> getVisibleGroups(ServicePermissions permissions, UserGroupIndex userGroupIndex)
			throws StorageException {
		return filterVisible(permissions, EBasicPermissionScope.GROUPS,
				userGroupIndex.getAllUserGroups().extractSecondList(), UserGroup::getName);
	}

	/** Returns the external credentials (accounts) the user may view. */
	public static List<ExternalCredentials> getVisibleExternalCredentials(ServicePermissions permissions,
			ExternalAccountIndex externalAccountIndex) throws StorageException {
		return filterVisible(permissions, EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				externalAccountIndex.getAllExternalCredentials(), credentials -> credentials.credentialsName);
	}

	/** Returns the external storage backends the user may view. */
	public static List<IExternalStorageConfiguration> getVisibleExternalStorageBackends(
			ServicePermissions permissions, ExternalStorageBackendIndex backendIndex) throws StorageException {
		return filterVisible(permissions, EBasicPermissionScope.EXTERNAL_STORAGE_BACKENDS,
				backendIndex.getAllExternalStorageBackends(), IExternalStorageConfiguration::id);
	}

	/** Returns the metric threshold configurations the user may view. */
	public static List<MetricThresholdConfiguration> getVisibleMetricThresholdConfigurations(
			ServicePermissions permissions, MetricThresholdConfigurationIndex configurationIndex)
			throws StorageException {
		return filterVisible(permissions, EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS,
				configurationIndex.getAllThresholdConfigurations().extractSecondList(),
				MetricThresholdConfiguration::getName);
	}

	/** Returns the instances on which the user has the view permission. */
	private static <T> List<T> filterVisible(ServicePermissions permissions, EBasicPermissionScope scope,
			List<T> instances, Function<T, String> idExtractor) {
		PermissionLookup<EBasicPermission> lookup = permissions.getPermissionLookup(scope);
		return CollectionUtils.filter(instances,
				instance -> lookup.getPermissions(idExtractor.apply(instance)).contains(EBasicPermission.VIEW));
	}
}
