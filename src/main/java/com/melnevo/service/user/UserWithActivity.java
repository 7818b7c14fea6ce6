package com.melnevo.service.user;

import java.io.Serial;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.NoIndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.user.User;

/** A user together with the time of the user's last activity (as sent to clients). */
@NoIndexValueClass(rationale = "Only used for enhancing the User in the REST layer")
public class UserWithActivity extends User {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The time of the last activity (milliseconds since the epoch), or {@code null} if unknown. */
	@JsonProperty
	private final @Nullable Long lastActivityTimestamp;

	/** Constructor copying the user. */
	public UserWithActivity(User user, @Nullable Long lastActivityTimestamp) {
		super(user.getUsername(), user.getFirstName(), user.getLastName(), user.getEmailAddress(),
				user.getAuthenticator());
		setGroupIds(user.getGroupIds());
		addAliases(user.getAliases().toArray(new String[0]));
		setAvatarHash(user.getAvatarHash());
		this.lastActivityTimestamp = lastActivityTimestamp;
	}

	/** @see #lastActivityTimestamp */
	public @Nullable Long getLastActivityTimestamp() {
		return lastActivityTimestamp;
	}
}
