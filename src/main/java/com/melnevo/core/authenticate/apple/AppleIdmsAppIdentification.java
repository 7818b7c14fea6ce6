package com.melnevo.core.authenticate.apple;

import java.io.Serializable;

/** The identification of Melnevo as application registered in Apple's IdMS: its id and admin password. */
public record AppleIdmsAppIdentification(long applicationId, String applicationAdminPassword) implements Serializable {

	private static final long serialVersionUID = 1L;
}
