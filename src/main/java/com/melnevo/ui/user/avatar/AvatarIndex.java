package com.melnevo.ui.user.avatar;

import java.io.IOException;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.SerializationUtils;

/**
 * Index with avatar images for users. If an avatar has been assigned for a
 * given user, thumbnails in different sizes are also saved. Images of users are
 * indexed by the username.
 */
@SuppressWarnings("deprecation")
@Index(name = AvatarIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class AvatarIndex extends IndexBase implements IGlobalIndex {

	/** The name of the avatar index. */
	public static final String INDEX_NAME = "avatars";

	/** The special key for saving avatar data. */
	private static final String AVATAR_DATA_KEY = "data";

	/** The special key for saving the default avatar image. */
	private static final String DEFAULT_AVATAR_KEY = "default-image";

	/** The separator that is used to separate the fields in the key. */
	private static final String SEPARATOR = "|";

	/** @see IndexBase#IndexBase(IStore) */
	public AvatarIndex(IStore store) {
		super(store);
	}

	/** Return image of user with given name and size. */
	public byte[] getImage(String username, EAvatarSize size) throws StorageException {
		String key = getKey(username, size);
		return this.store.getWithString(key);
	}

	/** Determine key for avatar of user with given size. */
	private static String getKey(String username, EAvatarSize size) {
		return getKey(username, size.name());
	}

	/**
	 * Determine key for the given username and a single secondary key, for example.
	 * the avatar size or {@link #DEFAULT_AVATAR_KEY} or {@link #AVATAR_DATA_KEY}.
	 */
	private static String getKey(String username, String secondarykey) {
		// Keys have the form "user|SECONDARY", e.g. "alice|LARGE". The separator is not escaped,
		// so a username containing "|" can produce the same key as a different user and secondary
		// key.
		return username + SEPARATOR + secondarykey;
	}

	/** Stores the given image in index for given user. */
	public void putImage(String username, EAvatarSize size, byte[] image) throws StorageException {
		String key = getKey(username, size);
		this.store.putWithString(key, image);
	}

	/** Stores the given image as the default image for the given user. */
	public void putDefaultImage(String username, byte[] image) throws StorageException {
		// The default image has its own key, so it is kept apart from the uploaded original and
		// the thumbnails.
		this.store.putWithString(getKey(username, DEFAULT_AVATAR_KEY), image);
	}

	/** Retrieves the default image for the given user. */
	public byte[] getDefaultImage(String username) throws StorageException {
		return this.store.getWithString(getKey(username, DEFAULT_AVATAR_KEY));
	}

	/**
	 * Returns avatar data for a user. If no data is stored for a user, stores and
	 * returns empty data.
	 */
	public AvatarData getAvatarData(String username) throws StorageException {
		byte[] data = this.store.getWithString(getKey(username, AVATAR_DATA_KEY));

		try {
			// A missing entry is expected to deserialize to null, which leads to fresh default
			// data; a stored object of another type is reported as a StorageException.
			AvatarData result = (AvatarData) StorageUtils.deserialize(data);
			if (result == null) {
				result = new AvatarData(username);
				// The empty data is written at once, so even a read creates an entry for the user.
				putAvatarData(result);
			}
			return result;
		} catch (ClassCastException e) {
			throw new StorageException(e);
		}
	}

	/** Stores avatar data. */
	public void putAvatarData(AvatarData avatarData) throws StorageException {
		try {
			// The key comes from the data's own username, so data is always stored under the user
			// it belongs to.
			this.store.putWithString(getKey(avatarData.getUsername(), AVATAR_DATA_KEY),
					SerializationUtils.serializeToByteArray(avatarData));
		} catch (IOException e) {
			// Serialization failures are wrapped so that callers only deal with StorageException.
			throw new StorageException(e);
		}
	}

}
