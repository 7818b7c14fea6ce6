package com.melnevo.index.user;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the IDs of the favorite dashboards of each user, by user name. */
@Index(name = UserDashboardFavoritesIndex.INDEX_NAME, options = EStorageOption.BACKUP, valueClasses = HashSet.class)
public class UserDashboardFavoritesIndex extends ChangeTrackingValueIndexBase<HashSet<UUID>> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "user-dashboard-favorites";

	/** Constructor. */
	public UserDashboardFavoritesIndex(IStore store) {
		super(store);
	}

	/** Returns the IDs of the favorite dashboards of the user. */
	public Set<UUID> getDashboardFavorites(String userName) throws StorageException {
		HashSet<UUID> favorites = getValue(userName);
		if (favorites == null) {
			return new HashSet<>();
		}
		return favorites;
	}

	/** Marks the dashboard as favorite of the user. */
	public void setDashboardFavorite(String userName, UUID dashboardId) throws StorageException {
		runLocked(userName, () -> {
			HashSet<UUID> favorites = new HashSet<>(getDashboardFavorites(userName));
			if (favorites.add(dashboardId)) {
				setValue(userName, favorites);
			}
		});
	}

	/** Removes the dashboard from the favorites of the user. */
	public void unsetDashboardFavorite(String userName, UUID dashboardId) throws StorageException {
		runLocked(userName, () -> {
			HashSet<UUID> favorites = new HashSet<>(getDashboardFavorites(userName));
			if (favorites.remove(dashboardId)) {
				setValue(userName, favorites);
			}
		});
	}
}
