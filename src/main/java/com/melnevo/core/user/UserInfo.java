package com.melnevo.core.user;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Minimal user representation.
 *
 * <p>
 * It is the small subset of {@link User} consisting of display name, username and avatar hash. Both
 * {@link #username()} and {@link #avatarHash()} may be {@code null} when the user couldn't be resolved.
 * </p>
 */
@IndexValueClass(containedInBackup = true)
public record UserInfo(@JsonProperty String displayName, @JsonProperty @Nullable String username,
					   @JsonProperty @Nullable String avatarHash) implements Serializable {

	/** Serialization UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates {@link UserInfo} from a fully resolved {@link User}, copying the display name, username and avatar hash.
	 */
	public static UserInfo forUser(User user) {
		// Username and avatar hash are copied as the User returns them and may still be null.
		return new UserInfo(user.getFullName(), user.getUsername(), user.getAvatarHash());
	}

	/**
	 * Creates a {@link UserInfo} for a raw display name string that couldn't be resolved to a known Melnevo user. Only
	 * the display name is set; both {@link #username()} and {@link #avatarHash()} are null.
	 */
	public static UserInfo unresolved(@Nullable String displayName) {
		// A null display name becomes an empty string, keeping displayName non-null for every
		// instance.
		return new UserInfo(StringUtils.emptyIfNull(displayName), null, null);
	}

	/**
	 * Human-readable display name.
	 */
	@Override
	@JsonProperty
	public String displayName() {
		// Accessors are overridden only to carry JsonProperty, so JSON field names match the
		// record components.
		return displayName;
	}

	/**
	 * Username of this user. Null when the user could not be resolved.
	 */
	@Override
	@JsonProperty
	public @Nullable String username() {
		// Null here marks an unresolved user; callers should not assume a known Melnevo account
		// behind the display name.
		return username;
	}

	/**
	 * Avatar hash, or null when none is known.
	 */
	@Override
	@JsonProperty
	public @Nullable String avatarHash() {
		return avatarHash;
	}
}
