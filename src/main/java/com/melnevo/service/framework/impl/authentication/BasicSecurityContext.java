package com.melnevo.service.framework.impl.authentication;

import com.melnevo.core.user.User;

import jakarta.ws.rs.core.SecurityContext;

import java.security.Principal;

/** {@link SecurityContext} of a request whose user has been authenticated by the {@link AuthenticationFilter}. */
public class BasicSecurityContext implements SecurityContext {

	/** The principal of the authenticated user. */
	private final UserPrincipal principal;

	/** Constructor. */
	public BasicSecurityContext(User user) {
		this.principal = new UserPrincipal(user);
	}

	@Override
	public UserPrincipal getUserPrincipal() {
		return principal;
	}

	/** Roles are not used; permissions are checked by the authorization filters. */
	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	/** Whether the request came in over a secure channel is not known here. */
	@Override
	public boolean isSecure() {
		return false;
	}

	@Override
	public String getAuthenticationScheme() {
		return SecurityContext.BASIC_AUTH;
	}

	/** The principal of an authenticated {@link User}. */
	public record UserPrincipal(User user) implements Principal {

		/** Returns the authenticated user. */
		public User getUser() {
			return user;
		}

		@Override
		public String getName() {
			return user.getUsername();
		}
	}
}
